package com.belrazo.binder.core.flow;

import android.content.Context;
import android.os.Bundle;

/**
 * The host app's launcher of the flows it adds to the attach menus (AppSettings.getFlowLauncher):
 * an entry of the menu that the SDK has no built-in action for is handed to it with the entry
 * type and the extras ("downloads" folder, "REQUEST_FROM", "flattened").
 */
public interface FlowLauncher {
    void launch(Context context, int entryType, Bundle extras);
}
