package com.belrazo.binder.fileimport;

import android.view.View;

/**
 * One cell of the add-file sheet: its entry type (-1 for an entry the host app added), label,
 * icon (a resource, or 0 with an image URL for a quick link) and click handler.
 */
class ImportItem {
    private final int type;
    private final String label;
    private final int iconRes;
    private final String imageUrl;
    private final View.OnClickListener clickListener;

    ImportItem(int type, String label, int iconRes, String imageUrl, View.OnClickListener clickListener) {
        this.type = type;
        this.label = label;
        this.iconRes = iconRes;
        this.imageUrl = imageUrl;
        this.clickListener = clickListener;
    }

    /** An entry of the host app (ChatConfig/MeetSessionConfig extra add-file entries). */
    ImportItem(String label, int iconRes, View.OnClickListener clickListener) {
        this(-1, label, iconRes, null, clickListener);
    }

    int getType() {
        return type;
    }

    String getLabel() {
        return label;
    }

    int getIconRes() {
        return iconRes;
    }

    String getImageUrl() {
        return imageUrl;
    }

    View.OnClickListener getClickListener() {
        return clickListener;
    }
}
