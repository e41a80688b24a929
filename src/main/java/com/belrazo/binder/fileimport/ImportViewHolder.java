/*
 * Holds the icon and label views of one add-file cell; they are looked up by id once, when the
 * holder is built, and kept in final fields for every later bind.
 */
package com.belrazo.binder.fileimport;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * A cell of the add-file sheet (layout_file_import_recycleview_cell*): icon and label.
 */
class ImportViewHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView label;

    ImportViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        label = (TextView) itemView.findViewById(R.id.text);
    }
}
