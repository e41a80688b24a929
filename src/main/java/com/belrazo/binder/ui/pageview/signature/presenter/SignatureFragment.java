/*
 * Lets the user draw a signature or initials on a SignaturePad, or tap one of four styles that
 * render the signer's name as a bitmap, then save or clear it and return the result to the hosting
 * activity. onCreate reads the arguments and builds the exporter and presenter. onCreateView wires
 * the buttons and style options. onViewCreated restores the style highlight and attaches the
 * presenter, which calls back showSignature with the stored path. Saving exports the pad to a file
 * and hands the path to AnnotationManager or the presenter. The activity result carries the path
 * under KEY_SIGN_FILE_PATH and the chosen font resource under font_id.
 */
package com.belrazo.binder.ui.pageview.signature.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.drawer.tools.signature.SignatureExporter;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.common.framework.R;

import java.io.File;

public class SignatureFragment extends BasePresenterFragment<SignaturePresenter> implements SignatureView, View.OnClickListener {

    /**
     * Set once Clear is pressed. When Save is pressed with an empty pad, this flag decides between
     * returning the existing path and deleting the stored image.
     */
    private boolean cleared = false;
    /**
     * From the isAnonymous argument; when true, a saved signature goes straight to
     * AnnotationManager instead of through the presenter.
     */
    private boolean isAnonymous = false;
    /**
     * From the KEY_IS_INITIAL_EDIT argument; when true the screen edits initials instead of the
     * signature.
     */
    private boolean initialEdit;
    /**
     * Last non-empty path shown for a signed-in user, used as the fallback when an unchanged
     * signature is returned.
     */
    private String lastSignaturePath;
    private SignaturePad signaturePad;
    private SignatureExporter signatureExporter;
    /**
     * Bitmap of the typed name currently on the pad; the previous one is recycled before each new
     * render.
     */
    private Bitmap signatureBitmap;
    private TextView fontOption0;
    private TextView fontOption1;
    private TextView fontOption2;
    private TextView fontOption3;
    /**
     * Font resource id from the last_font_id argument, 0 when it is absent; it is matched against
     * the option tags to restore the highlight.
     */
    private int fontId;
    /**
     * Read only on first creation, when there is no saved state. When it is set, its file is shown
     * in place of any path the presenter supplies.
     */
    private Uri tempSignatureUri;
    private View rootView;

    @Override
    public void showSignature(String path) {
        if (tempSignatureUri != null) {
            loadSignatureFile(tempSignatureUri.getPath());
        } else if (isAnonymous) {
            if (TextUtils.isEmpty(initialEdit ? AnnotationManager.getInstance().getInitials()
                    : AnnotationManager.getInstance().getSignature())) {
                onEmptySignature();
            } else {
                loadSignatureFile(path);
            }
        } else {
            if (TextUtils.isEmpty(path)) {
                onEmptySignature();
            } else {
                lastSignaturePath = path;
                loadSignatureFile(path);
            }
        }
    }

    protected void dismiss() {
        getActivity().finish();
    }

    private void onEmptySignature() {

    }

    private void loadSignatureFile(String filePath) {
        // The pad is disabled so a loaded image cannot be drawn over until Clear enables it again.
        // An empty path leaves the pad blank but still disabled.
        signaturePad.setEnabled(false);
        if (!TextUtils.isEmpty(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            signaturePad.setSignatureBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_save) {
            saveSignature();
        } else if (id == R.id.btn_clear) {
            // Clear enables drawing again and removes the style highlight. It also marks the
            // session as cleared, so a later save with an empty pad deletes the stored image.
            cleared = true;
            signaturePad.setEnabled(true);
            selectFontOption(-1);
            signaturePad.clear();
        } else if (id == R.id.style0) {
            // Each style option highlights itself, then renders its own text in its own typeface
            // onto the pad.
            selectFontOption(v.getId());
            renderTypedSignature(fontOption0.getText().toString(), fontOption0.getTypeface());
        } else if (id == R.id.style1) {
            selectFontOption(v.getId());
            renderTypedSignature(fontOption1.getText().toString(), fontOption1.getTypeface());
        } else if (id == R.id.style2) {
            selectFontOption(v.getId());
            renderTypedSignature(fontOption2.getText().toString(), fontOption2.getTypeface());
        } else if (id == R.id.style3) {
            selectFontOption(v.getId());
            renderTypedSignature(fontOption3.getText().toString(), fontOption3.getTypeface());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
            initialEdit = true;
        }
        if (getArguments() != null && getArguments().getBoolean("isAnonymous", false)) {
            isAnonymous = true;
            // Because the local-only flag is set here, saving initials later also stays local,
            // since saveSignature checks that flag for initials.
            AnnotationManager.getInstance().setLocalOnly(true);
        }
        if (savedInstanceState == null) {
            // On recreation this is skipped, so the field keeps its default null.
            tempSignatureUri = getTempSignatureUri();
        }
        fontId = getLastFontId();
        signatureExporter = new SignatureExporter(BinderAppManager.getStorageDir(), initialEdit);
        // The presenter is built and initialized here but attached only in onViewCreated, once the
        // views it calls back into exist.
        presenter = new SignaturePresenterImpl();
        presenter.initialize(initialEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signature, container, false);
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_save).setOnClickListener(this);
        signaturePad = (SignaturePad) rootView.findViewById(R.id.signature_pad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });
        // Every option shows the same name. If the name is empty, the text from the layout stays.
        final String fullName = getDefaultSignerName();
        fontOption0 = (TextView) rootView.findViewById(R.id.style0);
        // Each option stores its font resource id as a tag keyed by its own view id;
        // putSelectedFontId and restoreFontSelection read it back with that same key.
        fontOption0.setTag(R.id.style0, R.font.vibur_regular);
        fontOption0.setTypeface(ResourcesCompat.getFont(getContext(), R.font.vibur_regular));
        fontOption0.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            fontOption0.setText(fullName);
        }
        fontOption1 = (TextView) rootView.findViewById(R.id.style1);
        fontOption1.setTag(R.id.style1, R.font.grandhotel_regular);
        fontOption1.setTypeface(ResourcesCompat.getFont(getContext(), R.font.grandhotel_regular));
        fontOption1.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            fontOption1.setText(fullName);
        }
        fontOption2 = (TextView) rootView.findViewById(R.id.style2);
        fontOption2.setTag(R.id.style2, R.font.cookie_regular);
        fontOption2.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cookie_regular));
        fontOption2.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            fontOption2.setText(fullName);
        }
        fontOption3 = (TextView) rootView.findViewById(R.id.style3);
        fontOption3.setTag(R.id.style3, R.font.delius_regular);
        fontOption3.setTypeface(ResourcesCompat.getFont(getContext(), R.font.delius_regular));
        fontOption3.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) {
            fontOption3.setText(fullName);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The style options must exist before the highlight is restored. The presenter is attached
        // last so that showSignature finds signaturePad already set.
        restoreFontSelection();
        presenter.attachView(this);
    }

    /**
     * There are three outcomes. A pad with content is exported and stored. An empty pad that was
     * never cleared returns the existing path. An empty pad after Clear deletes the stored image
     * and returns an empty path.
     */
    protected void saveSignature() {
        if (!signaturePad.isEmpty()) {
            // The transparent bitmap is exported. If the export yields no path, or the path is not
            // an existing file, no result is set, but the screen still closes.
            signatureExporter.setBitmap(signaturePad.getTransparentSignatureBitmap());
            String signPath = signatureExporter.export();
            if (!TextUtils.isEmpty(signPath)) {
                File f = new File(signPath);
                if (f.isFile() && f.exists()) {
                    // Initials follow AnnotationManager's local-only flag, while the signature
                    // follows isAnonymous.
                    if (initialEdit) {
                        if (AnnotationManager.getInstance().isLocalOnly()) {
                            AnnotationManager.getInstance().setInitialsPath(signPath);
                        } else {
                            presenter.updateUserInitials(signPath);
                        }
                    } else {
                        if (isAnonymous) {
                            AnnotationManager.getInstance().setSignaturePath(signPath);
                        } else {
                            presenter.updateUserSignature(signPath);
                        }
                    }
                    Intent data = new Intent();
                    data.putExtra("KEY_SIGN_FILE_PATH", signPath);
                    // font_id is added only on this path, and only when one of the style options
                    // is highlighted.
                    putSelectedFontId(data);
                    getActivity().setResult(Activity.RESULT_OK, data);
                }
            }
            dismiss();
        } else {
            final Intent data = new Intent();
            if (!cleared) {
                // Nothing was drawn and nothing cleared: return the existing path
                String path;
                if (initialEdit) {
                    path = AnnotationManager.getInstance().getInitials();
                } else {
                    // For a signature, lastSignaturePath covers the case where AnnotationManager
                    // holds nothing but the presenter supplied a path.
                    path = AnnotationManager.getInstance().getSignature();
                    if (TextUtils.isEmpty(path)) {
                        path = lastSignaturePath;
                    }
                }
                data.putExtra("KEY_SIGN_FILE_PATH", path);
                getActivity().setResult(Activity.RESULT_OK, data);
                dismiss();
            } else {
                if (!isAnonymous) {
                    // For a signed-in user, the stored image is deleted through the presenter. The
                    // local path is cleared, the result set and the screen closed only when that
                    // call completes. On error, nothing happens here and the screen stays open.
                    ResultCallback<Void> callback = new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            if (initialEdit) {
                                AnnotationManager.getInstance().setInitialsPath(null);
                            } else {
                                AnnotationManager.getInstance().setSignaturePath(null);
                            }
                            data.putExtra("KEY_SIGN_FILE_PATH", "");
                            getActivity().setResult(Activity.RESULT_OK, data);
                            dismiss();
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    };
                    if (initialEdit) {
                        presenter.deleteInitials2(callback);
                    } else {
                        presenter.deleteSignature2(callback);
                    }

                } else {
                    // In anonymous mode the local path is cleared at once, with no presenter call.
                    if (initialEdit) {
                        AnnotationManager.getInstance().setInitialsPath(null);
                    } else {
                        AnnotationManager.getInstance().setSignaturePath(null);
                    }
                    data.putExtra("KEY_SIGN_FILE_PATH", "");
                    getActivity().setResult(Activity.RESULT_OK, data);
                    dismiss();
                }
            }
        }
    }

    /**
     * Checks the options in order and writes the tag of the first one selected. selectFontOption
     * leaves at most one selected.
     */
    private void putSelectedFontId(Intent data) {
        if (fontOption0.isSelected()) {
            data.putExtra("font_id", (Integer) fontOption0.getTag(R.id.style0));
        } else if (fontOption1.isSelected()) {
            data.putExtra("font_id", (Integer) fontOption1.getTag(R.id.style1));
        } else if (fontOption2.isSelected()) {
            data.putExtra("font_id", (Integer) fontOption2.getTag(R.id.style2));
        } else if (fontOption3.isSelected()) {
            data.putExtra("font_id", (Integer) fontOption3.getTag(R.id.style3));
        }
    }

    /**
     * A style view id highlights that option alone; any other value, such as -1, clears all four.
     */
    private void selectFontOption(int selectedOption) {
        fontOption0.setSelected(selectedOption == R.id.style0);
        fontOption1.setSelected(selectedOption == R.id.style1);
        fontOption2.setSelected(selectedOption == R.id.style2);
        fontOption3.setSelected(selectedOption == R.id.style3);
    }

    /**
     * The previous text bitmap is recycled before a new one is created. The pad is then disabled
     * so the rendered name cannot be drawn over.
     */
    private void renderTypedSignature(String fullName, Typeface typeface) {
        if (signatureBitmap != null) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }
        signatureBitmap = SignatureExporter.createTextBitmap(fullName, typeface);
        signaturePad.setEnabled(false);
        signaturePad.setSignatureBitmap(signatureBitmap);
    }

    /**
     * Compares fontId with each option's tag in turn and highlights the first match; with no
     * match, all options are cleared.
     */
    private void restoreFontSelection() {
        if (((Integer) fontOption0.getTag(R.id.style0)).intValue() == fontId) {
            selectFontOption(R.id.style0);
        } else if (((Integer) fontOption1.getTag(R.id.style1)).intValue() == fontId) {
            selectFontOption(R.id.style1);
        } else if (((Integer) fontOption2.getTag(R.id.style2)).intValue() == fontId) {
            selectFontOption(R.id.style2);
        } else if (((Integer) fontOption3.getTag(R.id.style3)).intValue() == fontId) {
            selectFontOption(R.id.style3);
        } else {
            selectFontOption(-1);
        }
    }

    /**
     * A non-empty full_name argument overrides the name derived from the session settings.
     */
    private String getDefaultSignerName() {
        String name = ContactNameUtils.getNameOrDefault(SessionManager.getInstance().getSettings());
        if (getArguments() == null) {
            return name;
        }
        String fullName = getArguments().getString("full_name");
        if (!TextUtils.isEmpty(fullName)) {
            name = fullName;
        }
        return name;
    }

    /**
     * Returns 0 when there are no arguments or no last_font_id entry.
     */
    private int getLastFontId() {
        int fontId = 0;
        if (getArguments() == null) {
            return fontId;
        }
        fontId = getArguments().getInt("last_font_id", 0);
        return fontId;
    }

    /**
     * Returns null when there are no arguments or no temp_text_signature_uri entry.
     */
    private Uri getTempSignatureUri() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("temp_text_signature_uri");
    }
}
