package app.host.core;

import com.belrazo.isdk.core.CoreStateCallback;

/**
 * The host app's callback for the core, handed on through BinderAppManager.setCoreCallback.
 */
public class CoreCallbackImpl implements CoreStateCallback {
}
