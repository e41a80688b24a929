package com.belrazo.binder.pageselect;

import android.view.View;

import com.belrazo.binder.ui.files.FileItem;

import java.util.Comparator;

/**
 * What the page picker's grid shares with its screen: the order of its tiles and what a tile
 * tells the screen.
 */
public final class FileAdapter {

    private FileAdapter() {
    }

    /**
     * The folders header, the folders, the files header, then the files; folders and files each
     * by name, ignoring case.
     */
    public static final Comparator<FileItem> ITEM_COMPARATOR = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            int rank = rank(lhs) - rank(rhs);
            if (rank != 0) {
                return rank;
            }
            String left = lhs.getName() == null ? "" : lhs.getName();
            String right = rhs.getName() == null ? "" : rhs.getName();
            return left.compareToIgnoreCase(right);
        }

        private int rank(FileItem item) {
            if (item.isFolderHeader()) {
                return 0;
            } else if (item.isFolder()) {
                return 1;
            } else if (item.isFileHeader()) {
                return 2;
            }
            return 3;
        }
    };

    /**
     * The screen hears the grid's tiles through this, each with the tile's adapter position.
     */
    public interface FileItemListener {
        void onFileCellClick(View v, int position, long id);

        void onFileCellLongClick(View view, int position, long id);

        void onFileCellChecked(View v, int position, long id, boolean isChecked);

        void onFileCellThumbnailClick(View v, int position, long id);

        void onFileCellMoreClick(View v, int position, long id);

        void onFileCellSelected(int position);

        void onFileCellUnselected(int position);
    }
}
