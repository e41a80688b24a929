/*
 * Abstract control of a co-browse conference shown in a WebView. It is set up with a label and
 * theme colour, then started from a CbConfig, a NetworkProxy and a URL. Tool choice, control
 * handover and recording each report success or an ErrorCode through ResultCallback.
 */
package com.belrazo.mxcb;

import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

/**
 * Controls a co-browse conference shown in a WebView.
 */
public abstract class CbControl {
    public abstract void setup(String label, int themeColor);

    public abstract WebView getWebView();

    public abstract void startConference(CbConfig config, NetworkProxy proxy, String urlStr, ResultCallback callback);

    public abstract void stopConference(ResultCallback callback);

    public abstract void selectTool(CbTool type, ResultCallback callback);

    public abstract void assignControl(String rosterId, ResultCallback callback);

    public abstract void startRecording(ResultCallback callback);

    public abstract void stopRecording(ResultCallback callback);

    public abstract String getControllerRosterId();

    public abstract void cleanup();
}
