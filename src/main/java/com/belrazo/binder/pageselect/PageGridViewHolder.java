/*
 * Shows one tile and routes its taps. The adapter calls bind, then optionally setFileIndex, then
 * refresh, and the holder keeps the bound item for its click handlers. Folder taps and long
 * presses on any non-header tile go to the FileItemListener with the adapter position and item id.
 * A file tap goes to the PreviewListener with the item itself.
 */
package com.belrazo.binder.pageselect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.files.BaseFileViewHolder;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.SelectionModel;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.common.framework.R;

/**
 * A tile of the page picker's grid: a header, a folder, or a file shown by its first page with its
 * number among the files. A tap on a folder goes to the screen's listener; a tap on a file is the
 * pick, handed to the preview listener.
 */
public class PageGridViewHolder extends BaseFileViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private final PageGridAdapter.PreviewListener previewListener;
    private final FileAdapter.FileItemListener selectListener;
    private final TextView title;
    private final TextView name;
    private final TextView index;
    private final ImageView thumbnail;
    private FileItem item;
    private int fileIndex;

    public PageGridViewHolder(View itemView, SelectionModel selectionModel,
                              PageGridAdapter.PreviewListener previewListener,
                              FileAdapter.FileItemListener selectListener) {
        super(itemView, selectionModel);
        this.previewListener = previewListener;
        this.selectListener = selectListener;
        // Each lookup yields null where the inflated layout lacks that view, and refresh skips any
        // view that is null.
        title = (TextView) itemView.findViewById(R.id.title);
        name = (TextView) itemView.findViewById(R.id.tv_file_name);
        index = (TextView) itemView.findViewById(R.id.tv_page_info);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void bind(FileItem item) {
        this.item = item;
        // Reset on every bind so a recycled holder never shows the previous file's number;
        // setFileIndex must come after bind, not before it.
        this.fileIndex = 0;
    }

    /**
     * The file's number among the files, from 1.
     */
    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    /**
     * Shows the bound item.
     */
    public void refresh() {
        if (item == null) {
            return;
        }
        if (title != null) {
            title.setText(item.getName());
        }
        if (name != null) {
            name.setText(item.getName());
        }
        if (index != null) {
            // Zero hides the number, so a tile given no index keeps the 0 from bind, while the
            // third file, given 3, shows "3".
            index.setVisibility(fileIndex > 0 ? View.VISIBLE : View.GONE);
            index.setText(String.valueOf(fileIndex));
        }
        if (thumbnail != null) {
            EntityBase entity = item.getEntity();
            // Only a file with a first page gets a loaded thumbnail, with the file icon as the
            // third argument; folders and files without a page get a fixed icon.
            Page page = entity instanceof BinderFile ? ((BinderFile) entity).getFirstPage() : null;
            if (page != null) {
                ImageLoader.loadThumbnail(page, thumbnail, R.drawable.file);
            } else {
                thumbnail.setImageResource(item.isFolder() ? R.drawable.folder : R.drawable.file);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header tiles and an unbound holder ignore taps.
        if (item == null || item.isHeader()) {
            return;
        }
        if (item.isFolder()) {
            if (selectListener != null) {
                selectListener.onFileCellClick(itemView, getAdapterPosition(), getItemId());
            }
        } else if (previewListener != null) {
            previewListener.onPreview(item);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (selectListener == null || item == null || item.isHeader()) {
            return false;
        }
        selectListener.onFileCellLongClick(itemView, getAdapterPosition(), getItemId());
        // Consuming the long press keeps the platform from also delivering a click for it.
        return true;
    }
}
