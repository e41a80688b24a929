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

    /**
     * The reserved entries the host app adds to the attach menus (AddMenuUtils shows a reserved
     * type only when it is listed here); null for none.
     */
    java.util.List<com.belrazo.binder.ui.vo.AddFileItem> getAddFileItems();

    /** The icon of one of the host's entries; 0 for the built-in one. */
    int getIconRes(int entryType);

    /** The label of one of the host's entries; 0 for the built-in one. */
    int getLabelRes(int entryType);
}
