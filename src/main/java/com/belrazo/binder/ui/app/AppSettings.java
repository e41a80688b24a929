package com.belrazo.binder.ui.app;

import com.belrazo.binder.core.flow.FlowLauncher;
import com.belrazo.binder.core.session.BinderSession;

/**
 * What the host app plugs into BinderAppManager (getSession): its push session, started when the
 * user comes online and stopped on sign-out, and the launcher of the flows it adds to the
 * attach menus.
 */
public interface AppSettings {
    BinderSession getBinderSession();

    FlowLauncher getFlowLauncher();
}
