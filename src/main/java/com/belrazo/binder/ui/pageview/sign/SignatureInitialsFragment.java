/*
 * Screen that collects a full name, initials and a signature before signing a board file. Once
 * SignatureActivity has returned a font id, each edit to the name field renders a text bitmap in
 * that font as the signature preview. Tapping the signature area launches SignatureActivity
 * (request 202), passing the name, the font and a temporary PNG of that bitmap. The result stores
 * the drawn signature path and the font id. Accept is enabled only when a name, initials and a
 * signature all exist. Tapping it exports the text bitmap, stores it and then asks the presenter
 * to sign with the initials. onSignatureDone returns a result or navigates onward, then finishes
 * the activity.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.drawer.tools.signature.SignatureExporter;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.pageview.signature.presenter.SignatureFragment;
import com.belrazo.binder.ui.pageview.signature.presenter.SignaturePresenter;
import com.belrazo.binder.ui.pageview.signature.presenter.SignaturePresenterImpl;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import icepick.Icepick;

/**
 * 签名窗口
 */
public class SignatureInitialsFragment extends BaseFragment implements SignatureInitialsView,
        ActionBarProvider, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private static final String TAG = SignatureInitialsFragment.class.getSimpleName();

    /**
     * Initials field. The fragment itself is its TextWatcher; it is registered in onViewCreated
     * and removed in onDestroyView.
     */
    private TextInputEditText abEditText;
    /**
     * Full-name field. Its own watcher re-renders the text signature and re-checks Accept on every
     * change.
     */
    private TextInputEditText nameEditText;
    private ImageView signatureImage;
    private ImageView signatureImageDelete;
    private BrandingBgButton acceptSignatureButton;
    private ConstraintLayout signatureLayout;

    /**
     * Handles initials, signature path lookup and the final sign step. It is created in onCreate,
     * attached in onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
     */
    private SignatureInitialsPresenter presenter;
    /**
     * Used only on Accept, to save the exported text signature as the user's signature when the
     * signer is not anonymous.
     */
    private SignaturePresenter signerPresenter;
    private Board binderObject;
    private SignatureFile signatureFile;
    /**
     * Read from the argument key_sign_now. When true, onSignatureDone hands RESULT_OK back to the
     * caller instead of navigating to the sign-at-file screen.
     */
    private boolean signNow;
    /**
     * Read from the argument key_anonymous_sign. When true, stored initials and the signature path
     * are not loaded, and an accepted text signature goes only to AnnotationManager.
     */
    private boolean anonymous;

    /**
     * Writes signatureBitmap to a file under the app storage dir when Accept is tapped.
     */
    private SignatureExporter signatureRenderer;
    /**
     * Text signature rendered from the name and the last font. This fragment owns it and recycles
     * it before each re-render, on a 202 result and in onDestroyView. A recycled bitmap counts as
     * absent in hasSignatureBitmap.
     */
    private Bitmap signatureBitmap;

    /**
     * Writes the current text-signature bitmap to one fixed PNG in the cache dir, overwriting it
     * each call, so SignatureActivity can start from it. Returns null without a bitmap or when the
     * write fails. If the bitmap is recycled, the file is left as it was and its path is still
     * returned. The Uri is parsed from a plain absolute path, so it has no scheme.
     */
    private Uri createTextSignatureUri() {
        if (signatureBitmap == null) {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        File dir = getContext().getCacheDir();
        File file = new File(dir, "temp_text_signature.png");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            if (!signatureBitmap.isRecycled()) {
                FileOutputStream fos = new FileOutputStream(file);
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.parse(file.getAbsolutePath());
    }

    /**
     * Epoch time in ms of the last accepted launch. Starting at 0 lets the first tap through.
     */
    private long lastLaunchTime = 0;
    private int launchIntervalMs = 2000;

    private void launchSignatureActivity() {
        // The test is strict. Example: after a launch at time T, a tap at T+2000 is ignored and a
        // tap at T+2001 launches.
        long now = System.currentTimeMillis();
        // Ignore repeated taps within the launch interval
        if ((now - lastLaunchTime) > launchIntervalMs) {
            Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymous);
            args.putString("full_name", nameEditText.getText().toString());
            // A font id of 0 means no font has been chosen, so the key is left out of the
            // arguments.
            if (mLastFontId != 0) {
                args.putInt("last_font_id", mLastFontId);
            }
            // Non-null only while a live text bitmap exists, that is after a font was chosen and
            // the name was edited since the last 202 result.
            Uri uri = createTextSignatureUri();// 有了temp signature
            if (uri != null) {
                args.putParcelable("temp_text_signature_uri", uri);
            }
            // Request code 202 is matched in onActivityResult to pick up the drawn signature path
            // and the font id.
            UiUtils.startFragmentForResult(
                    getActivity(),
                    this,
                    202,
                    SignatureActivity.class,
                    SignatureFragment.class.getName(),
                    args);
            // Stamped after the start call, so the interval counts from when the launch returned.
            lastLaunchTime = System.currentTimeMillis();
        }
    }

    /**
     * Font id returned by SignatureActivity, with 0 meaning none. It is package-private, which
     * lets the Icepick injector in this package save and restore it across recreation.
     */
    int mLastFontId = 0;
    private TextWatcher nameTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // An empty name still renders; createTextSignature falls back to the current user's
            // name or a default.
            createTextSignature(nameEditText.getText().toString());
            updateAcceptButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override  // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Each edit to the initials re-queries the presenter for the signature path.
     */
    @Override  // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        SignatureInitialsPresenter signatureInitialsPresenter = this.presenter;
        if (signatureInitialsPresenter != null) {
            signatureInitialsPresenter.getSignaturePath();
        }
    }

    @Override  // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void showUnknownError() {
        Toast.makeText(BinderAppManager.getAppContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setFullName(String fullName) {
        // Null or empty names are ignored and the field keeps its text. A non-empty name fires
        // nameTextWatcher, which re-renders the preview.
        if (!TextUtils.isEmpty(fullName)) {
            nameEditText.setText(fullName);
        }
    }

    /**
     * Does nothing before onViewCreated binds the field. setText fires this fragment's initials
     * watcher, and the cursor moves to the end of non-empty initials.
     */
    public void setInitials(String initials) {
        if (abEditText != null) {
            abEditText.setText(initials);
            if (!TextUtils.isEmpty(initials)) {
                abEditText.setSelection(initials.length());
            }
        }
    }

    @Override
    public void onSignatureSelected(String filePath) {
        // The stored path alone is enough for updateAcceptButtonState to count a signature, even
        // with no text bitmap.
        AnnotationManager.getInstance().setSignaturePath(filePath);
        if (signatureImage != null) {
            Glide.with(this).load(filePath).into(signatureImage);
        }
        updateAcceptButtonState();
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean selectable) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView v) {
                v.setTitle(R.string.Sign_Document);
                v.setLeftButtonText(R.string.Cancel);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean selectable) {
        return createActionBarConfig(selectable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of launchSignatureActivity. The drawn signature replaces the text bitmap, which
        // is recycled so that Accept no longer exports it and relies on the stored path instead.
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            // A missing font_id resets to 0, which stops later name edits from rendering a text
            // bitmap until a font is picked again.
            mLastFontId = data.getIntExtra("font_id", 0);
            String filePath = data.getStringExtra("KEY_SIGN_FILE_PATH");
            AnnotationManager.getInstance().setSignaturePath(filePath);
            recycleSignatureBitmap();
            if (this.signatureImage != null) {
                // Loads the file at the image view's current pixel size.
                ImageLoader.displayImage(filePath, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
                updateAcceptButtonState();
            }
        } else if (requestCode == 204 && resultCode == Activity.RESULT_OK) {
            presenter.setDrawnInitials(data.getStringExtra("KEY_SIGN_FILE_PATH"));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The left action-bar button closes the host activity without setting a result.
        if (id == R.id.btn_left_text) {
            getActivity().finish();
        } else if (id == R.id.accept_signature) {
            // Only a live text bitmap is exported here. A drawn signature was already stored in
            // AnnotationManager by the 202 result.
            if (hasSignatureBitmap()) {
                SignatureExporter exporter = this.signatureRenderer;
                if (exporter != null && this.signerPresenter != null) {
                    exporter.setBitmap(this.signatureBitmap);
                    String path = this.signatureRenderer.export();
                    if (!TextUtils.isEmpty(path)) {
                        File imageSrc = new File(path);
                        if (imageSrc.isFile() && imageSrc.exists()) {
                            // Anonymous signers keep the exported path in AnnotationManager.
                            // Otherwise the signer presenter saves it as the user's signature.
                            if (anonymous) {
                                AnnotationManager.getInstance().setSignaturePath(path);
                            } else {
                                this.signerPresenter.updateUserSignature(path);
                            }
                        }
                    }
                }
            }
            // Runs on every Accept tap, even when nothing was exported or the exported file is
            // missing.
            this.presenter.signWithInitials(this.abEditText.getText().toString(), anonymous);
        } else if (id == R.id.signature_image || id == R.id.signature_image_delete || id == R.id.signature_layout) {
            // All three views open the signature pad, and launchSignatureActivity throttles
            // repeated taps.
            launchSignatureActivity();// new SignatureActivity
        } else if (id == R.id.draw_initials) {
            // The initials pad, beside the signature's: what is drawn there is kept on Accept.
            Bundle args = new Bundle();
            // Marks this launch as an initials edit. The initials text is passed under full_name,
            // the launch is not throttled, and the result comes back as request 204.
            args.putBoolean("KEY_IS_INITIAL_EDIT", true);
            args.putBoolean("isAnonymous", anonymous);
            args.putString("full_name", abEditText.getText().toString());
            UiUtils.startFragmentForResult(getActivity(), this, 204, SignatureActivity.class,
                    SignatureFragment.class.getName(), args);
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // getArguments must be non-null here. Each VO is converted only when it is present, so
        // binderObject or signatureFile can stay null.
        Bundle data = getArguments();
        BinderObjectVO binderObjectVO = (BinderObjectVO) Parcels.unwrap(data.getParcelable("BinderObjectVO"));
        if (binderObjectVO != null) {
            binderObject = binderObjectVO.toBinderObject();
        }
        BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(data.getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }
        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymous = getArguments().getBoolean("key_anonymous_sign", false);
        // Restores mLastFontId from the saved state before the presenters are built.
        Icepick.restoreInstanceState(this, args);
        signatureRenderer = new SignatureExporter(BinderAppManager.getStorageDir(), false);
        SignatureInitialsPresenter signatureInitialsPresenter = new SignatureInitialsPresenterImpl();
        this.presenter = signatureInitialsPresenter;
        // The presenter is initialised with the signature file before it receives the board.
        signatureInitialsPresenter.initialize(this.signatureFile);
        this.presenter.setBinderObject(this.binderObject);
        SignaturePresenterImpl signaturePresenterImpl = new SignaturePresenterImpl();
        this.signerPresenter = signaturePresenterImpl;
        // The signer presenter is initialised with FALSE and used only on Accept.
        signaturePresenterImpl.initialize(Boolean.FALSE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(R.layout.signature_initials_fragment, container, false);
        // A touch on the root outside the initials field hides the keyboard. Returning false
        // leaves the event to the views underneath.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutsideEditText(v, event)) {
                    UiUtils.hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Presenter presenter2 = this.presenter;
        if (presenter2 != null) {
            // Cleanup happens only here, after onDestroyView has already detached the view.
            presenter2.cleanup();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are rebuilt in onViewCreated, so their watchers are removed and the bitmap is
        // recycled together with the old view.
        this.abEditText.removeTextChangedListener(this);
        this.nameEditText.removeTextChangedListener(this.nameTextWatcher);
        recycleSignatureBitmap();
        Presenter presenter2 = this.presenter;
        if (presenter2 != null) {
            presenter2.detachView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.abEditText = (TextInputEditText) this.mRootView.findViewById(R.id.ab_editText);
        this.abEditText.addTextChangedListener(this);
        this.nameEditText = (TextInputEditText) this.mRootView.findViewById(R.id.name_editText);
        this.nameEditText.addTextChangedListener(this.nameTextWatcher);

        this.signatureLayout = (ConstraintLayout) this.mRootView.findViewById(R.id.signature_layout);
        try {
            // The first matching state wins. When the window is not focused the normal drawable
            // shows even if the layout has focus; a focused layout gets the branded stroke;
            // anything else gets the normal drawable.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-android.R.attr.state_window_focused},
                    BinderAppManager.getDrawable2(R.drawable.select_signer_edittext_normal));

            // Casts to GradientDrawable and sets a dimen_2-wide stroke in the branding color. Any
            // exception in this block is logged and the default background stays.
            GradientDrawable focusDrawable = (GradientDrawable) BinderAppManager.getDrawable2( R.drawable.select_signer_edittext_focus);
            focusDrawable.setStroke(BinderAppManager.getDimensionPixelSize2( R.dimen.dimen_2),
                    ThemeManager.getInstance().getBrandingColor());
            drawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            drawable.addState(new int[]{},
                    BinderAppManager.getDrawable2(R.drawable.select_signer_edittext_normal));
            this.signatureLayout.setBackground(drawable);

            // The title takes the branding color while focused and the flow_todo_title_disable
            // color otherwise.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_focused}, new int[]{-android.R.attr.state_focused}},
                    new int[]{ThemeManager.getInstance().getBrandingColor(), BinderAppManager.getColor2(R.color.flow_todo_title_disable)}
            );
            TextView textView = (TextView) mRootView.findViewById(R.id.signature_input_title);
            textView.setTextColor(colorStateList);
        } catch (Exception e) {
            com.belrazo.util.Log.e(TAG, "set background error");
        }
        this.signatureLayout.setOnClickListener(this);
        // onFocusChange does nothing; the state-based background and title color react to focus on
        // their own.
        this.signatureLayout.setOnFocusChangeListener(this);
        this.signatureImage = (ImageView) this.mRootView.findViewById(R.id.signature_image);
        this.signatureImage.setOnClickListener(this);
        this.signatureImageDelete = (ImageView) this.mRootView.findViewById(R.id.signature_image_delete);
        this.signatureImageDelete.setOnClickListener(this);
        this.mRootView.findViewById(R.id.draw_initials).setOnClickListener(this);
        this.acceptSignatureButton = (BrandingBgButton) this.mRootView.findViewById(R.id.accept_signature);
        this.acceptSignatureButton.setOnClickListener(this);
        // Non-anonymous signers get their stored initials prefilled and their signature path
        // requested. Accept is evaluated once the views are bound.
        if (this.presenter != null) {
            this.presenter.attachView(this);
            if (!anonymous) {
                setInitials(this.presenter.getInitials());
                this.presenter.getSignaturePath();
            }
            updateAcceptButtonState();
        }
    }

    @Override  // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean z) {
    }

    @Override
    public void onSignatureDone() {
        // With signNow the caller gets RESULT_OK with no data. Otherwise the sign-at-file screen
        // opens for the same board and file. Both paths then finish the activity.
        if (this.signNow) {
            getActivity().setResult(Activity.RESULT_OK, null);
        } else {
            ActivityNavigator.navigateToSignAtFile2(getActivity(), this.binderObject, this.signatureFile, false);
        }
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void showFileDeletedDialog(String binderName) {
        // Dismissing the alert finishes the activity.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, binderName), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                getActivity().finish();
            }
        });
    }

    /**
     * Accept is enabled only when the name and initials are non-blank after trimming and a
     * signature exists, either as a stored annotation path or as a live text bitmap. Example: name
     * "Ann", initials "  " and a stored path give a disabled button, because the initials trim to
     * empty.
     */
    private void updateAcceptButtonState() {
        AppCompatEditText appCompatEditText = this.nameEditText;
        AppCompatEditText appCompatEditText2 = this.abEditText;
        boolean nameSigned = false;
        boolean name = appCompatEditText != null
                && !TextUtils.isEmpty(appCompatEditText.getText().toString().trim());
        boolean initials = appCompatEditText2 != null
                && !TextUtils.isEmpty(appCompatEditText2.getText().toString().trim());
        if (!TextUtils.isEmpty(AnnotationManager.getInstance().getSignature()) || hasSignatureBitmap()) {
            nameSigned = true;
        }
        BrandingBgButton button = this.acceptSignatureButton;
        // The button is null before onViewCreated, so an early call changes nothing.
        if (button != null) {
            button.setEnabled(initials && nameSigned && name);
        }
    }

    /**
     * Hit-tests in raw screen coordinates against the initials field only, so touches on the name
     * field also count as outside. Edges are outside too. Example: with the field at x 100 and
     * width 200, raw x 100 or 300 is outside and 101 to 299 is inside horizontally.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        EditText childEditText = this.abEditText;
        if (childEditText == null) {
            return false;
        }
        int[] location = new int[2];
        location[0] = 0;
        location[1] = 0;
        childEditText.getLocationOnScreen(location);
        int right = location[0] + childEditText.getWidth();
        int bottom = location[1] + childEditText.getHeight();
        if (event.getRawX() <= ((float) location[0]) || event.getRawX() >= ((float) right)
                || event.getRawY() <= ((float) location[1])
                || event.getRawY() >= ((float) bottom)) {
            return true;
        }
        return false;
    }

    /**
     * Clears the field after recycling so later checks see no bitmap. Does nothing when the bitmap
     * is already null or recycled.
     */
    private void recycleSignatureBitmap() {
        if (hasSignatureBitmap()) {
            this.signatureBitmap.recycle();
            this.signatureBitmap = null;
        }
    }

    private boolean hasSignatureBitmap() {
        Bitmap bitmap = this.signatureBitmap;
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Always drops the old bitmap first. A new one is made only when a font id is set, so with 0
     * the field stays null. An empty name renders the current user's name or its default.
     */
    private void createTextSignature(String signText) {
        recycleSignatureBitmap();
        com.belrazo.util.Log.i(TAG, "createTextSignature: mLastFontId={}", Integer.valueOf(mLastFontId));
        if (mLastFontId != 0) {
            this.signatureBitmap = SignatureExporter.createTextBitmap(
                    TextUtils.isEmpty(signText) ? ContactNameUtils.getNameOrDefault(SessionManager.getInstance().getCurrentUser()) : signText,
                    ResourcesCompat.getFont(this.getContext(), mLastFontId));
            this.signatureImage.setImageBitmap(this.signatureBitmap);
        }
    }
}
