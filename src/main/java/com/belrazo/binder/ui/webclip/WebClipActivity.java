/*
 * Builds its layout in code and then waits for Save. On each click, onClick normalises the typed
 * text and starts loading it in the preview. It then picks a path by whether EXTRA_BINDER is
 * present: with no binder the address goes back as the result at once; with one, a fresh
 * ChatFileInteractor sends it into the binder and the screen closes only when that call completes.
 * The WebViewClient and onClick share loadedUrl, which tells onClick whether the preview's title
 * belongs to the address being saved.
 */
package com.belrazo.binder.ui.webclip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Web clip: an address field, a preview of the page and a Save button. Started for a binder
 * (EXTRA_BINDER, optional EXTRA_FOLDER) it saves the address as a web link file there; started for
 * a result it returns RESULT_OK with "web_url" (and the action given as EXTRA_ACTION).
 */
public class WebClipActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "WebClipActivity";
    public static final String EXTRA_BINDER = "binder";
    public static final String EXTRA_FOLDER = "folder";
    public static final String EXTRA_ACTION = "action";

    private EditText urlInput;
    private WebView preview;
    private Button saveButton;
    private ChatFileInteractor interactor;
    /**
     * URL of the last page the preview finished loading; null until a page has finished.
     */
    private String loadedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        urlInput = new EditText(this);
        urlInput.setHint("https://");
        urlInput.setSingleLine(true);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(urlInput);
        saveButton = new Button(this);
        saveButton.setText(R.string.Save);
        saveButton.setOnClickListener(this);
        root.addView(saveButton);
        preview = new WebView(this);
        preview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadedUrl = url;
            }
        });
        // Height 0 with weight 1 lets the preview take all the height left below the field and the
        // button.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setTitle(R.string.Web_Page);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the interactor of a save still running when the screen goes; nulling it keeps
        // it from being cleaned up a second time.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    /**
     * A bare host gets "http://" in front; null when the text is not a web address.
     */
    static String normalizeUrl(String text) {
        if (text == null) {
            return null;
        }
        String url = text.trim();
        if (url.isEmpty()) {
            return null;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return Patterns.WEB_URL.matcher(url).matches() ? url : null;
    }

    @Override
    public void onClick(View v) {
        final String url = normalizeUrl(urlInput.getText().toString());
        if (url == null) {
            // Bad input keeps the screen open and puts an error on the field.
            urlInput.setError(getString(R.string.Web_Page));
            return;
        }
        preview.loadUrl(url);
        // Without EXTRA_BINDER, as in the fragment launch path, binderVO stays null and the
        // address goes back as the result.
        UserBinderVO binderVO = getIntent().hasExtra(EXTRA_BINDER)
                ? (UserBinderVO) Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_BINDER)) : null;
        if (binderVO == null) {
            Intent result = new Intent(getIntent().getStringExtra(EXTRA_ACTION));
            result.putExtra("web_url", url);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        UserBinder binder = binderVO.toUserBinder();
        BinderFolder folder = null;
        if (getIntent().hasExtra(EXTRA_FOLDER)) {
            BinderFolderVO folderVO = Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_FOLDER));
            folder = folderVO == null ? null : folderVO.toBinderFolder();
        }
        // Disabled while the send runs so a second tap cannot start another; onError enables it
        // again.
        saveButton.setEnabled(false);
        // After a failed save, a retry reaches this point with the earlier interactor still set,
        // so that one is cleaned up before it is replaced.
        if (interactor != null) {
            interactor.cleanup();
        }
        interactor = new ChatFileInteractor();
        interactor.removeMessage(binder.getInnerBoard());
        // The preview's title names the clip only once that page has loaded; else the address does.
        String title = !url.equals(loadedUrl) || TextUtils.isEmpty(preview.getTitle()) ? url : preview.getTitle();
        interactor.sendTextMessage(folder, url, title, false, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
                // The binder path finishes with RESULT_OK and no data intent.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the screen stays open, with the button enabled again and the
                // callback's message shown.
                Log.e(TAG, "save web clip: code={}, message={}", errorCode, message);
                saveButton.setEnabled(true);
                Toast.makeText(WebClipActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
