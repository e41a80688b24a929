/*
 * A WebView that takes its settings and link handling from configure(), which must be called
 * before that behaviour applies. configure sets fixed text, zoom and layout settings and installs
 * a WebViewClient that logs page events and rewrites the page viewport after each load. That
 * client keeps http, https and ftp links inside this view and turns other links into intents with
 * their component and selector removed. A scrolling flag is set by scroll changes and cleared when
 * a finger lifts, and the client is removed again when the view leaves its window.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {
    private static final String TAG = EnhancedWebView.class.getSimpleName();
    /**
     * Set by onScrollChanged and cleared by resetScrolling on ACTION_UP; only this class touches
     * it.
     */
    private boolean scrolling;

    /**
     * @see android.webkit.WebView#WebView(Context, AttributeSet)
     */
    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets the scrolling flag.
     */
    private void resetScrolling() {
        scrolling = false;
    }

    /**
     * Configures the WebView using the passed parameters.
     *
     * <p><b>IMPORTANT</b>: If javascript is enabled this can potentially make your app
     * vulnerable to xss attacks. Make sure to understand the implications of using a webview
     * properly and to configure this EnhancedWebView according to your needs.</p>
     *
     * @param enableJavascript Enables / disables javascript execution
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void configure(final boolean enableJavascript) {
        WebSettings settings = getSettings();

        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(enableJavascript);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists from API 11; built-in zoom is on, so pinch zoom keeps
        // working while the on-screen zoom buttons stay hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        // TEXT_AUTOSIZING is only available from API 19, so older devices keep the default layout
        // algorithm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Goes through super, so each configure call replaces any earlier client with a new one
        // that captures this call's enableJavascript value.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // set the viewport
                view.getSettings().setJavaScriptEnabled(true);
                // JavaScript is switched on just before this so the script runs even when the
                // caller disabled it; it sets an existing viewport meta tag to width=device-width
                // or appends such a tag to the head.
                view.loadUrl("javascript:" +
                        "var viewport=document.querySelector(\"meta[name=viewport]\");" +
                        "viewport?" +
                        "viewport.setAttribute(\"content\",\"width=device-width\"):" +
                        "document.getElementsByTagName(\"head\")[0]" +
                        ".insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');");
                super.onPageFinished(view, url);
                // Restores the caller's JavaScript choice after the viewport script has been
                // queued.
                view.getSettings().setJavaScriptEnabled(enableJavascript);


                Log.d(TAG, "onPageFinished url=" + url);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url=" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null or empty URL skips both branches and falls through to the default
                // handling at the end.
                if (!TextUtils.isEmpty(url)) {
                    // Web schemes are loaded in this same view and consumed by returning true, so
                    // they never leave the app.
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent intent = null;
                        try {
                            // With URI_INTENT_SCHEME an "intent:" URI is unpacked into its encoded
                            // intent; other schemes become a VIEW intent whose data is the URL.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                            // Returning false hands the unparsable URL back to the WebView to load
                            // itself.
                            return false;
                        }
                        // Without an explicit component, the intent is resolved by its action and
                        // data instead of naming a specific activity.
                        intent.setComponent(null);
                        // a selector could still target a component the page should not reach
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        try {
                            // Started from the view's own context; a successful launch consumes
                            // the URL.
                            getContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                            // No app handles the intent, so the URL goes back to the WebView.
                            return false;
                        }
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // cleanup listeners
        try {
            // Drops the client set by configure when the view is detached; any exception is only
            // logged.
            super.setWebViewClient(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only the first scroll after a reset changes the flag; later scrolls leave it set.
        if (!scrolling) {
            scrolling = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is acted on; every event, including ACTION_UP, still reaches WebView's
        // own handling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                resetScrolling();
                break;
        }

        return super.onTouchEvent(event);
    }
}
