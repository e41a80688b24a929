package com.belrazo.binder.core.files.pageselect;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * What the file lists (the binder files tab and the folder picker) share: how their rows are
 * laid out, and what a row tells its screen.
 */
public final class FilesAdapter {

    private FilesAdapter() {
    }

    /**
     * Rows as a list, or as grid tiles.
     */
    public enum ViewMode {
        LIST,
        GRID
    }

    /**
     * The screen of a file list hears its rows through this: taps, long presses, selection
     * changes and the row's detail button, each with the row's adapter position and item id.
     */
    public interface FileItemListener {
        void onItemClick(View itemView, int position, long id);

        boolean onItemLongClick(RecyclerView parent, int position, long id);

        void onItemSelectionChanged(View itemView, int position, long id, boolean selected);

        void onItemDoubleClick(View itemView, int position, long id);

        void onItemDetailClick(View itemView, int position, long id);

        void onItemTouched(View itemView, int position, long id);

        void onPositionChanged(int position);

        void onPositionSelected(int position);
    }
}
