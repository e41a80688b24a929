/*
 * Displays one QuickLinkData page in a JavaScript-enabled WebView and lets the user save it as a
 * link through QuickLinkPresenter. Everything comes from the launching intent: the parcelable link
 * under EXTRA_DATA, plus optional string extras jwt, chatId and action and a parceled folder.
 * onCreate sets up the presenter with the chatId and attaches itself as its view. The save button
 * either calls createLink at once or first goes through SelectChatActivity and onActivityResult.
 * The presenter answers through showLinkTarget or the two error callbacks, and onDestroy detaches
 * and cleans it up.
 */
package com.belrazo.mepsdk.quicklink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.share.SelectChatActivity;

import org.parceler.Parcels;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a quick link's page. A link opened from a chat ("chatId") can be saved there as a web
 * clip, any other in a chat the user picks (a flow that asked, with an "action", hears of it); a JWT link ("jwt") is loaded with the token as its bearer
 * authorization.
 */
public class QuickLinkBrowser extends BaseActivity implements QuickLinkView {
    /**
     * Key under which createIntent stores the link and onCreate reads it back.
     */
    private static final String EXTRA_DATA = "quick_link";

    private QuickLinkPresenter presenter;
    private QuickLinkData data;

    public static Intent createIntent(Context context, QuickLinkData data) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        intent.putExtra(EXTRA_DATA, data);
        // Starting an activity from a context that is not an Activity, such as an application
        // context, needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_quick_link_browser);
        data = getIntent().getParcelableExtra(EXTRA_DATA);
        Toolbar toolbar = findViewById(R.id.toolbar_quick_link);
        // Title falls back in two steps: no data gives no title, and an empty name gives the URL,
        // so a link with name "" shows its URL instead.
        toolbar.setTitle(data == null ? null : TextUtils.isEmpty(data.getName()) ? data.getUrl() : data.getName());
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.webview_quick_link);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // When the link or its URL is missing nothing is loaded; the page stays blank but the save
        // button is still wired below.
        if (data != null && !TextUtils.isEmpty(data.getUrl())) {
            Map<String, String> headers = new HashMap<>();
            String jwt = getIntent().getStringExtra("jwt");
            if (!TextUtils.isEmpty(jwt)) {
                // Headers passed to loadUrl go with that request, so the bearer token is sent on
                // this first load of the link's URL.
                headers.put("Authorization", "Bearer " + jwt);
            }
            webView.loadUrl(data.getUrl(), headers);
        }

        final String chatId = getIntent().getStringExtra("chatId");
        View saveButton = findViewById(R.id.btn_quick_link_save);
        presenter = new QuickLinkPresenterImpl();
        // The presenter is set up with the chatId, which may be null, before this activity is
        // attached as its view.
        presenter.initialize(chatId);
        presenter.attachView(this);
        saveButton.setOnClickListener(v -> {
            if (TextUtils.isEmpty(chatId)) {
                // 302 is the request code that onActivityResult checks; the chat the user picks
                // comes back there.
                startActivityForResult(SelectChatActivity.createIntent(this), 302);
            } else {
                // With a chat already given, createLink passes a null binder.
                createLink(null);
            }
        });
    }

    private void createLink(UserBinder binder) {
        // The folder extra is optional and gives a null folder when absent; the two 0L values and
        // the link's name, description, URL and label are passed to the presenter as they stand.
        BinderFolderVO folderVO = Parcels.unwrap(getIntent().getParcelableExtra("folder"));
        BinderFolder folder = folderVO == null ? null : folderVO.toBinderFolder();
        presenter.createLink(binder, folder, data.getName(), data.getDescription(), 0L, 0L, data.getUrl(), data.getLabel());
    }

    /**
     * A link opened with no chat is saved in the chat the user picks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Any other request code, or a pick that did not return RESULT_OK, does nothing, so the
        // link is not saved.
        if (requestCode == 302 && resultCode == RESULT_OK) {
            UserBinderVO vo = Parcels.unwrap(result.getParcelableExtra("data"));
            createLink(vo.toUserBinder());
        }
    }

    @Override
    protected void onDestroy() {
        // The view is detached first, then the presenter is cleaned up, and only then is the base
        // class destroyed.
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    /**
     * The clip is saved: a flow that asked for it hears of it (its action), a picked chat opens,
     * and the browser closes.
     */
    @Override
    public void showLinkTarget(Board board) {
        // A null board only skips opening a chat; the result is still set and the screen still
        // finishes.
        if (board != null) {
            MEPClient.openChat(board.getObjectId(), 0L, null);
        }
        String action = getIntent().getStringExtra("action");
        if (!TextUtils.isEmpty(action)) {
            // The result intent's action is the caller's own action string, so the caller can tell
            // which flow finished.
            setResult(RESULT_OK, new Intent(action));
        }
        finish();
    }

    @Override
    public void showUnsupportedContent() {
        // Unsupported and restricted content show the same generic alert and leave the screen
        // open.
        AppUtils.showSomethingWentWrongAlert(this, null);
    }

    @Override
    public void showRestrictedContent() {
        AppUtils.showSomethingWentWrongAlert(this, null);
    }
}
