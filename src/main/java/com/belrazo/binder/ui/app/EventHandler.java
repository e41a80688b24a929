package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.vo.RepeatEntity;

/**
 * The host's handler of calendar events, set through BinderAppManager.setUiEventHandler. Its
 * provider turns a meet's recurrence rule (RRULE text) into a RepeatEntity and back.
 */
public interface EventHandler {
    Provider getProvider();

    interface Provider {
        RepeatEntity toRepeatEntity(String rrule);

        String toRrule(RepeatEntity repeat);
    }
}
