/*
 * Shows an SSO login page in a web view, loading the URL that newInstance stores from a Uri under
 * "sso_login_url". Before loading, session cookies are removed and the cookie store is flushed or
 * synced according to API level. Links with http, https or ftp schemes stay in the web view, while
 * other schemes are parsed as intent URIs and handed to an outside activity. The toolbar's
 * navigation button acts as the back button.
 */
package com.belrazo.mepwl.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class SsoLoginFragment extends Fragment {

    public static final String TAG = SsoLoginFragment.class.getSimpleName();

    private EnhancedWebView webView;

    /**
     * Stays null when there are no arguments and is empty when the key is missing; in both cases
     * no page is loaded.
     */
    private String ssoLoginUrl;

    public static SsoLoginFragment newInstance(Uri uri) {
        SsoLoginFragment fragment = new SsoLoginFragment();
        Bundle args = new Bundle();
        if (uri != null) {
            args.putString("sso_login_url", uri.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ssoLoginUrl = args.getString("sso_login_url", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sso_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is destroyed with the view; onViewCreated looks up a new one if the view is
        // recreated.
        webView.destroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.sso_login_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        webView = view.findViewById(R.id.sso_login_webview);
        webView.configure(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // Loading the URL in the same view and returning true keeps web navigation
                    // inside this fragment instead of handing it to a browser.
                    if (url.startsWith("http:") ||
                        url.startsWith("https:") || url.startsWith("ftp:")) {
                            view.loadUrl(url);
                            return true;
                        } else {
                        Intent intent;
                        try {
                            // Other schemes are parsed as intent URIs; a URL that cannot be parsed
                            // returns false, leaving it to the web view's default handling.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                            return false;
                        }
                        // With CATEGORY_BROWSABLE added and component and selector cleared, the
                        // parsed URI cannot name a specific component and resolves only to
                        // activities that accept browsable intents.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            getContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                            return false;
                        }
                    }
                }
                // Only an empty URL reaches this default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are removed before loading, so the SSO page does not reuse an earlier
        // session.
        cookieManager.removeSessionCookie();

        // flush exists from Lollipop on; older versions persist cookies through CookieSyncManager,
        // which must be created before getInstance is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(getActivity());
            CookieSyncManager.getInstance().sync();
        }

        if (!TextUtils.isEmpty(ssoLoginUrl)) {
            webView.loadUrl(ssoLoginUrl);
        }
    }
}
