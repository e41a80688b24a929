/*
 * Hosts a board page in a WebView and drives it through JavaScript calls such as window.startCB,
 * window.stopCB, window.selectCBTool and window.assignCBControl. Results come back either as the
 * value returned to evaluateJavascript or as JSON messages the page posts through the
 * "androidWebView" bridge, which handleMessage dispatches on the main thread. setup must run first
 * to create the WebView; startConference then loads the page from the server host, and the start
 * call itself is sent from onPageFinished. Five callback fields mark outstanding operations.
 * startConference, selectTool and assignControl refuse to run while any of them is set. Recording
 * repeatedly pushes JPEG snapshots of the view into the page.
 */
package com.belrazo.mxcb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CbWebController extends CbControl {

    private static final String TAG = "CbWebController";

    private Context context;
    private WebView webView;
    private JsBridge jsBridge;
    /**
     * True only after a start result of NO_ERROR. It becomes false on a failed start, a successful
     * stop or request-stop, and cleanup.
     */
    private Boolean started;
    private CbListener listener;
    /**
     * Each of these five fields holds the caller's callback while its operation waits for a
     * result, and is null when nothing is pending. Every path that answers a callback clears its
     * field.
     */
    private ResultCallback startCallback;
    private ResultCallback assignCallback;
    private ResultCallback selectToolCallback;
    private ResultCallback stopCallback;
    private ResultCallback requestStopCallback;
    /**
     * Starts as "" and is set to the session's roster id when a start is requested. Later it
     * follows cbControllerChanged messages and successful assignControl calls.
     */
    private String controllerRosterId;
    /**
     * The label and theme color come from setup and are only read later, when onPageFinished
     * builds the startCB call.
     */
    private String label;
    private int themeColor;
    /**
     * The URL passed to startConference. It is forwarded as the last startCB argument and is not
     * the page that gets loaded.
     */
    private String cbUrl;
    /**
     * Stored by startConference. onPageFinished reads it for the session fields and isServerOrigin
     * reads it for the allowed host.
     */
    private CbConfig config;
    /**
     * Both are created lazily by startRecording; cleanup and stopRecording release them.
     */
    private Runnable recordTask;
    private Handler handler;

    /**
     * No WebView exists yet; setup creates it, and until then every operation reports
     * INVALID_STATE.
     */
    public CbWebController(Context context, CbListener listener) {
        this.context = context;
        this.webView = null;
        this.started = false;
        this.controllerRosterId = "";
        this.listener = listener;
    }

    /**
     * The page's scripts see an instance of this class under the name given to
     * addJavascriptInterface, and report asynchronous results through asyncCallback.
     */
    public class JsBridge {

        private CbWebController owner;
        private Handler handler;

        public JsBridge(CbWebController owner) {
            this.owner = owner;
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * The JSON is parsed on the calling thread and only the parsed object is posted. Malformed
         * JSON is printed and dropped, so no callback or listener hears about it.
         */
        @JavascriptInterface
        public void asyncCallback(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                // Messages arrive on the JavaScript thread; handle them on the main thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        owner.handleMessage(obj);
                    }
                });
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }
    }

    private void logMessage(String message) {
        MXTracer.outputServerLog(TAG, message);
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJs(Object value) {
        // JSONObject.quote returns the text wrapped in double quotes, with quotes, backslashes and
        // control characters escaped. The substring strips the outer quotes because callers add
        // their own. For example, a"b becomes "a\"b" and then a\"b. A null value becomes the text
        // null through String.valueOf.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    // Whether the origin is the conference server that the board page is loaded from
    private boolean isServerOrigin(Uri origin) {
        if (null == origin || null == this.config || null == this.config.serverHost) {
            return false;
        }
        // serverHost may carry a port, as in host:8443, which Uri.parse splits into host and port.
        // An empty host yields no host and fails below.
        Uri server = Uri.parse("https://" + this.config.serverHost);
        // Only https origins can match, whatever scheme the page itself uses.
        if (!"https".equalsIgnoreCase(origin.getScheme()) || null == server.getHost()) {
            return false;
        }
        if (!server.getHost().equalsIgnoreCase(origin.getHost())) {
            return false;
        }
        int serverPort = server.getPort() == -1 ? 443 : server.getPort();
        int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
        return serverPort == originPort;
    }

    /**
     * Copies all five callback fields and clears them before invoking any of them. A callback that
     * calls back into this controller therefore sees no operation pending. Start, assign and
     * select-tool callbacks follow errorCode. Stop and request-stop callbacks get onSuccess
     * whatever the code is, and set started to false. Returns true if at least one callback was
     * invoked.
     */
    private boolean clearPendingCallbacks(ErrorCode errorCode) {
        logMessage("clearCBPendingApiCallbacks errorCode=" + errorCode);
        boolean bRet = false;
        final ResultCallback startCallback = this.startCallback;
        final ResultCallback assignCallback = this.assignCallback;
        final ResultCallback selectToolCallback = this.selectToolCallback;
        final ResultCallback stopCallback = this.stopCallback;
        final ResultCallback requestStopCallback = this.requestStopCallback;
        this.startCallback = null;
        this.assignCallback = null;
        this.selectToolCallback = null;
        this.stopCallback = null;
        this.requestStopCallback = null;

        if (null != startCallback) {
            if (ErrorCode.NO_ERROR == errorCode) {
                this.started = true;
                startCallback.onSuccess();
            } else {
                this.started = false;
                startCallback.onFailure(errorCode);
            }
            bRet = true;
        }

        if (null != assignCallback) {
            if (ErrorCode.NO_ERROR == errorCode) {
                assignCallback.onSuccess();
            } else {
                assignCallback.onFailure(errorCode);
            }
            bRet = true;
        }

        if (null != selectToolCallback) {
            if (ErrorCode.NO_ERROR == errorCode) {
                selectToolCallback.onSuccess();
            } else {
                selectToolCallback.onFailure(errorCode);
            }
            bRet = true;
        }

        if (null != stopCallback) {
            stopCallback.onSuccess();
            this.started = false;
            bRet = true;
        }

        if (null != requestStopCallback) {
            requestStopCallback.onSuccess();
            this.started = false;
            bRet = true;
        }

        logMessage("clearCBPendingApiCallbacks bRet=" + bRet);
        return bRet;
    }

    /**
     * Draws the WebView into an ARGB_8888 bitmap and compresses it to JPEG at quality 75. The
     * bytes are Base64-encoded and returned as a data URL, or null when there is no view, no size,
     * or empty output.
     */
    private String captureSnapshot() {
        if (null == this.webView) {
            return null;
        }
        // The frame has the view's current size. No frame is taken before the view is laid out,
        // because Bitmap.createBitmap rejects a width or height of zero.
        int imageHeight = this.webView.getHeight();
        int imageWidth = this.webView.getWidth();
        if (imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.webView.draw(canvas);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
        // NO_WRAP keeps the Base64 text free of line breaks. sendRecordFrame places it inside a
        // single JavaScript string literal, where a newline would not be allowed.
        String encodeToString = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
        if (encodeToString == null || encodeToString.length() == 0) {
            return null;
        }
        return "data:image/jpeg;base64," + encodeToString;
    }

    /**
     * evaluateJavascript exists only from API 19 (KITKAT), so older devices just log. A frame is
     * skipped silently when no view or snapshot is available.
     */
    private void sendRecordFrame() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (null == this.webView) {
                return;
            }
            String content = captureSnapshot();
            if (null == content) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            // The data URL holds only the prefix and Base64 characters (letters, digits, +, / and
            // =). It needs no escaping, unlike the other string arguments sent to the page.
            sb.append("window.recordCB(");
            sb.append("\"");
            sb.append(content);
            sb.append("\"");
            sb.append(");");
            String evalContent = sb.toString();
            this.webView.evaluateJavascript(evalContent, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    logMessage("recordCB and errorCode is " + value);
                }
            });
        } else {
            logMessage("recordCB failed with android SDK doesn't support webview executeJavascript");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        this.webView = new WebView(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the web contents is turned on only when the application is built
            // debuggable.
            WebView.setWebContentsDebuggingEnabled(
                    (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Passing true also drops cached files on disk, so the board page and its resources are
        // fetched again.
        this.webView.clearCache(true);
        this.jsBridge = new JsBridge(this);
        // Page scripts must use this exact name to reach asyncCallback.
        this.webView.addJavascriptInterface(this.jsBridge, "androidWebView");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Every requested resource is granted only when the requesting origin is the
                    // configured server over https on the same port. Any other origin is denied
                    // outright.
                    if (isServerOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }
        // onPageFinished sends window.startCB with seven string arguments in this order:
        // background color, label, meeting id, roster id, server URL, token and the board URL from
        // startConference.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("webview", "onPageFinished");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The mask drops the alpha byte so the color fits the six-digit CSS form. For
                    // example, 0xFF3366CC becomes 0x3366CC, which is formatted as #3366CC.
                    int backgroundColor = themeColor & 0x00FFFFFF;
                    StringBuilder sb = new StringBuilder();
                    sb.append("window.startCB(");
                    sb.append("\"");
                    sb.append(String.format("#%06X", backgroundColor));
                    sb.append("\"");
                    sb.append(", ");
                    sb.append("\"");
                    // Every value from the label to cbUrl goes through escapeJs, so quotes or
                    // backslashes in it cannot end the string literal early.
                    sb.append(escapeJs(label));
                    sb.append("\"");
                    sb.append(", ");
                    sb.append("\"");
                    sb.append(escapeJs(config.session.meetId));
                    sb.append("\"");
                    sb.append(", ");
                    sb.append("\"");
                    sb.append(escapeJs(config.session.rosterId));
                    sb.append("\"");
                    sb.append(", ");
                    sb.append("\"");
                    sb.append(escapeJs(config.session.serverUrl));
                    sb.append("\"");
                    sb.append(", ");
                    sb.append("\"");
                    sb.append(escapeJs(config.session.token));
                    sb.append("\"");
                    sb.append(", ");
                    sb.append("\"");
                    sb.append(escapeJs(cbUrl));
                    sb.append("\"");
                    sb.append(");");
                    String strToEval = sb.toString();
                    webView.evaluateJavascript(strToEval, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String errorCodeStr) {
                            if (null == errorCodeStr) {
                                return;
                            }
                            ErrorCode errorCode = ErrorCode.UNKOWN_ERROR;

                            try {
                                // The value arrives as JSON text of whatever window.startCB
                                // returned. A plain number such as 0 parses, but a quoted string
                                // or null throws and the result is ignored. startCallback then
                                // stays set, and a later "startCB" bridge message answers it.
                                errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeStr));
                            } catch (NumberFormatException exp) {
                                Log.e("webview", "parse error code error");
                                return;
                            }

                            // PENDING_CALL means the page will report the outcome later as a
                            // "startCB" message, handled in handleMessage.
                            if (ErrorCode.PENDING_CALL == errorCode) {
                                return;
                            }

                            // The field is cleared before the callback runs, so a callback that
                            // immediately calls another operation is not refused as busy.
                            ResultCallback callback = startCallback;
                            startCallback = null;

                            if (ErrorCode.NO_ERROR == errorCode) {
                                started = true;
                                if (null != callback) {
                                    callback.onSuccess();
                                }
                            } else {
                                started = false;
                                if (null != callback) {
                                    callback.onFailure(errorCode);
                                }
                            }
                        }
                    });
                } else {
                    // Without evaluateJavascript the start can never be sent, so the waiting start
                    // callback fails with INVALID_PARAM.
                    logMessage("startCBConference failed with android SDK doesn't support webview executeJavascript");
                    if (startCallback != null) {
                        startCallback.onFailure(ErrorCode.INVALID_PARAM);
                        startCallback = null;
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("webview", "onPageStarted");
            }
        });
    }

    /**
     * Dispatches on the "type" field. optString returns "" when the field is missing, so such a
     * message falls through to the final log branch. optInt gives 0 for a missing "status" or
     * "code".
     */
    public void handleMessage(JSONObject msg) {
        if (null == msg) {
            logMessage("empty message from webview");
            return;
        }

        String type = msg.optString("type");

        if (type.equals("cbStatus")) {
            int statusInt = msg.optInt("status");
            ConferenceStatus status = ConferenceStatus.fromCode(statusInt);
            if (null != this.listener) {
                this.listener.onStatusChanged(this, status);
            }
        } else if (type.equals("cbConnecting")) {
            if (null != this.listener) {
                this.listener.onConnectingChanged(this, true);
            }
        } else if (type.equals("cbConnected")) {
            if (null != this.listener) {
                this.listener.onConnectingChanged(this, false);
            }
        } else if (type.equals("cbError")) {
            int errorCodeInt = msg.optInt("code");
            ErrorCode errorCode = ErrorCode.fromCode(errorCodeInt);
            if (null != this.listener) {
                this.listener.onError(this, errorCode);
            }
        } else if (type.equals("cbControllerChanged")) {
            // A message without rosterId sets the controller to "", because optString returns ""
            // when the field is missing.
            String controllerId = msg.optString("rosterId");
            this.controllerRosterId = controllerId;
            if (null != this.listener) {
                this.listener.onControllerChanged(this, controllerId);
            }
        } else if (type.equals("startCB")) {
            int errorCodeInt = msg.optInt("code");
            ErrorCode errorCode = ErrorCode.fromCode(errorCodeInt);

            // A pending code answers nothing and waits for a later message with the final code.
            if (ErrorCode.PENDING_CALL == errorCode) {
                return;
            }

            ResultCallback callback = this.startCallback;
            // No caller is waiting here when the evaluateJavascript return value has already
            // answered the start, so this later message is ignored.
            if (null == callback) {
                return;
            }

            this.startCallback = null;
            if (ErrorCode.NO_ERROR == errorCode) {
                this.started = true;
                callback.onSuccess();
            } else {
                this.started = false;
                callback.onFailure(errorCode);
            }
        } else if (type.equals("stopCB")) {
            int errorCodeInt = msg.optInt("code");
            ErrorCode errorCode = ErrorCode.fromCode(errorCodeInt);

            if (ErrorCode.PENDING_CALL == errorCode) {
                return;
            }

            ResultCallback callback = this.stopCallback;
            if (null == callback) {
                return;
            }

            this.stopCallback = null;
            if (ErrorCode.NO_ERROR == errorCode) {
                this.started = false;
                callback.onSuccess();
            } else {
                // A failed stop leaves started unchanged, so the conference still counts as
                // running.
                callback.onFailure(errorCode);
            }
        } else if (type.equals("requestStopCB")) {
            int errorCodeInt = msg.optInt("code");
            ErrorCode errorCode = ErrorCode.fromCode(errorCodeInt);

            if (ErrorCode.PENDING_CALL == errorCode) {
                return;
            }

            ResultCallback callback = this.requestStopCallback;
            if (null == callback) {
                return;
            }

            this.requestStopCallback = null;
            if (ErrorCode.NO_ERROR == errorCode) {
                this.started = false;
                callback.onSuccess();
            } else {
                callback.onFailure(errorCode);
            }
        } else {
            logMessage("unhandle message type from webview:" + type);
        }
    }

    @Override
    public void startConference(CbConfig config, NetworkProxy proxy, String urlStr,
                                ResultCallback callback) {
        logMessage("startCBConference config=" + config);
        if (null == callback) {
            logMessage("startCBConference invalid callback");
            return;
        }
        if (null == config) {
            logMessage("startCBConference invalid config");
            callback.onFailure(ErrorCode.INVALID_PARAM);
            return;
        }
        if (null == config.serverHost || config.serverHost.equals("")) {
            logMessage("startCBConference invalid server host");
            callback.onFailure(ErrorCode.INVALID_PARAM);
            return;
        }
        if (null == urlStr || urlStr.equals("")) {
            logMessage("startCBConference invalid url");
            callback.onFailure(ErrorCode.INVALID_PARAM);
            return;
        }
        if (null == this.webView) {
            logMessage("startCBConference with mWebView == null");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        // A second start is refused until a stop or a failure resets started.
        if (this.started) {
            logMessage("startCBConference already started");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        if (null != this.startCallback || null != this.assignCallback || null != this.selectToolCallback ||
                null != this.stopCallback || null != this.requestStopCallback) {
            logMessage("startCBConference failed, other operation in progress");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        this.config = config;
        // Until the page reports otherwise, the local participant's roster id counts as the
        // controller.
        this.controllerRosterId = config.session.rosterId;
        this.startCallback = callback;
        this.cbUrl = urlStr;
        // The conference is started from onPageFinished once the page has loaded
        StringBuilder sb = new StringBuilder();
        // The page always comes from the fixed path on serverHost over https. That host is also
        // the one isServerOrigin accepts, so the page's permission requests are granted.
        sb.append("https://");
        sb.append(this.config.serverHost);
        sb.append("/client/web/cb/cbwebview.html");
        String url = sb.toString();
        this.webView.loadUrl(url);
    }

    @Override
    public void stopConference(ResultCallback callback) {
        logMessage("stopCBConference");
        if (null == callback) {
            logMessage("stopCBConference invalid callback");
            return;
        }
        if (null == this.webView) {
            logMessage("stopCBConference with mWebView == null");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        if (null != this.stopCallback) {
            logMessage("stopCBConference failed, stop in progress");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        this.stopCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StringBuilder sb = new StringBuilder();
            sb.append("window.stopCB();");
            this.webView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String errorCodeStr) {
                    if (null == errorCodeStr) {
                        return;
                    }
                    ErrorCode errorCode = ErrorCode.UNKOWN_ERROR;
                    try {
                        errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeStr));
                    } catch (NumberFormatException exp) {
                        Log.e("webview", "parse error code error");
                        return;
                    }

                    // On PENDING_CALL stopCallback stays set, and the final result comes as a
                    // "stopCB" message to handleMessage.
                    if (ErrorCode.PENDING_CALL == errorCode) {
                        return;
                    }

                    ResultCallback callback = stopCallback;
                    stopCallback = null;
                    if (null == callback) {
                        return;
                    }
                    if (ErrorCode.NO_ERROR == errorCode) {
                        started = false;
                        callback.onSuccess();
                    } else {
                        callback.onFailure(errorCode);
                    }
                }
            });
        } else {
            logMessage("stopCBConference failed with android SDK doesn't support webview executeJavascript");
            // Without evaluateJavascript the stop cannot be delivered, so the callback just stored
            // fails at once and the field is cleared.
            this.stopCallback.onFailure(ErrorCode.INVALID_PARAM);
            this.stopCallback = null;
        }
    }

    @Override
    public void selectTool(CbTool type, ResultCallback callback) {
        logMessage("selectTool type=" + type);
        if (null == callback) {
            logMessage("selectTool invalid callback");
            return;
        }
        if (null == this.webView) {
            logMessage("selectTool with mWebView == null");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        if (null != this.startCallback || null != this.assignCallback ||
                null != this.selectToolCallback || null != this.stopCallback ||
                null != this.requestStopCallback) {
            logMessage("selectTool failed, other operation in progress");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        this.selectToolCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StringBuilder sb = new StringBuilder();
            sb.append("window.selectCBTool(");
            sb.append("\"");
            sb.append(type);
            sb.append("\"");
            sb.append(");");
            this.webView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String errorCodeStr) {
                    if (null == errorCodeStr) {
                        return;
                    }
                    ErrorCode errorCode = ErrorCode.UNKOWN_ERROR;
                    try {
                        errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeStr));
                    } catch (NumberFormatException exp) {
                        Log.e("webview", "parse error code error");
                        return;
                    }

                    // Whatever code parses here answers the callback: NO_ERROR as success and
                    // every other code as failure.
                    ResultCallback callback = selectToolCallback;
                    selectToolCallback = null;
                    if (null == callback) {
                        return;
                    }
                    if (ErrorCode.NO_ERROR == errorCode) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(errorCode);
                    }
                }
            });
        } else {
            logMessage("selectTool failed with android SDK doesn't support webview executeJavascript");
            this.selectToolCallback.onFailure(ErrorCode.INVALID_PARAM);
            this.selectToolCallback = null;
        }
    }

    @Override
    public void assignControl(String rosterId, ResultCallback callback) {
        logMessage("assignControl rosterId=" + rosterId);
        if (null == callback) {
            logMessage("assignControl invalid callback");
            return;
        }
        if (rosterId == null || rosterId.equals("")) {
            callback.onFailure(ErrorCode.INVALID_PARAM);
            return;
        }
        if (null == this.webView) {
            logMessage("assignControl with mWebView == null");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        if (null != this.startCallback || null != this.assignCallback || null != this.selectToolCallback ||
                null != this.stopCallback || null != this.requestStopCallback) {
            logMessage("assignControl failed, other operation in progress");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        this.assignCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StringBuilder sb = new StringBuilder();
            sb.append("window.assignCBControl(");
            sb.append("\"");
            sb.append(escapeJs(rosterId));
            sb.append("\"");
            sb.append(");");
            this.webView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String errorCodeStr) {
                    if (null == errorCodeStr) {
                        return;
                    }
                    ErrorCode errorCode = ErrorCode.UNKOWN_ERROR;
                    try {
                        errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeStr));
                    } catch (NumberFormatException exp) {
                        Log.e("webview", "parse error code error");
                        return;
                    }

                    if (ErrorCode.NO_ERROR == errorCode) {
                        // The controller id is updated as soon as the page accepts the assignment,
                        // before any cbControllerChanged message arrives.
                        controllerRosterId = rosterId;
                        assignCallback.onSuccess();
                    } else {
                        assignCallback.onFailure(errorCode);
                    }
                    assignCallback = null;
                }
            });
        } else {
            logMessage("assignControl failed with android SDK doesn't support webview executeJavascript");
            this.assignCallback.onFailure(ErrorCode.INVALID_PARAM);
            this.assignCallback = null;
        }
    }

    @Override
    public void startRecording(ResultCallback callback) {
        logMessage("startRecording");
        if (null == callback) {
            logMessage("startRecording invalid callback");
            return;
        }
        if (null == this.webView) {
            logMessage("startRecording with mWebView == null");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        if (null == this.handler) {
            this.handler = new Handler(Looper.getMainLooper());
        }
        // The same Runnable is reused across calls while it exists. That lets removeCallbacks
        // below cancel an earlier chain, so a repeated start does not run two chains at once.
        if (null == this.recordTask) {
            // Sends a snapshot of the board once per second until stopped
            this.recordTask = new Runnable() {
                @Override
                public void run() {
                    sendRecordFrame();
                    // After cleanup sets handler to null, the next run sends its frame but
                    // schedules nothing more, which ends the chain.
                    if (null != handler) {
                        handler.postDelayed(this, 1000);
                    }
                }
            };
        }
        this.handler.removeCallbacks(this.recordTask);
        // A delay of 0 runs the first frame on a later turn of the main loop, not inside this
        // call.
        this.handler.postDelayed(this.recordTask, 0);
        callback.onSuccess();
    }

    @Override
    public void stopRecording(ResultCallback callback) {
        logMessage("stopRecording");
        if (null == callback) {
            logMessage("stopRecording invalid callback");
            return;
        }
        if (null == this.webView) {
            logMessage("stopRecording with mWebView == null");
            callback.onFailure(ErrorCode.INVALID_STATE);
            return;
        }
        if (null == this.handler) {
            callback.onSuccess();
            return;
        }
        if (null != this.recordTask) {
            this.handler.removeCallbacks(this.recordTask);
            // Clearing the task makes the next startRecording create a fresh Runnable.
            this.recordTask = null;
        }
        callback.onSuccess();
    }

    @Override
    public String getControllerRosterId() {
        return this.controllerRosterId;
    }

    @Override
    public void cleanup() {
        logMessage("cleanup cb start this=" + this);
        clearPendingCallbacks(ErrorCode.INVALID_STATE);
        this.context = null;
        if (null != this.webView) {
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        this.webView = null;
        // The repost check in the recording task reads handler, so nulling handler after removing
        // the task also keeps an already-running frame from scheduling another.
        if (null != this.handler && null != this.recordTask) {
            this.handler.removeCallbacks(this.recordTask);
        }
        this.handler = null;
        this.recordTask = null;
        this.started = false;
        this.listener = null;
        this.jsBridge = null;
        logMessage("cleanup cb end this=" + this);
        System.gc();
    }

    @Override
    public WebView getWebView() {
        return this.webView;
    }

    @Override
    public void setup(String label, int themeColor) {
        this.label = label;
        this.themeColor = themeColor;
        initWebView();
    }
}
