package com.belrazo.binder.ui.app;

/**
 * Where the host wants the app's logs written; BinderAppManager.setLogSink accepts one.
 */
public interface LogSink {
}
