package com.belrazo.sdk.common;

import com.belrazo.binder.ui.app.VersionFactory;

/**
 * The version source MEPClient hands to BinderAppManager when it sets up the core SDK.
 */
public class SDKVersionFactoryImpl implements VersionFactory {
}
