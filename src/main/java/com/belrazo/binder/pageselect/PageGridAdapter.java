/*
 * Backs the page picker's grid. Callers clear it, add folders and files, then call sortItems,
 * which is the only method here that notifies the RecyclerView. Each kind of item is preceded by
 * its shared header the first time one is added. View types route each item to a header, folder
 * tile, or one of four page layouts chosen from the file's page type, and page cells get their
 * size from applyGridSize. Stable ids are fixed for the two headers and the hash of the entity id
 * for others. Every view holder receives the shared SelectionModel and both listeners.
 */
package com.belrazo.binder.pageselect;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.pageselect.FileAdapter.FileItemListener;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.SelectionModel;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageGridAdapter extends RecyclerView.Adapter<PageGridViewHolder> {

    /**
     * One non-selectable SelectionModel, handed to every view holder this adapter creates.
     */
    private SelectionModel itemSelector;

    /**
     * Stays in insertion order until sortItems applies FileAdapter.ITEM_COMPARATOR.
     */
    private List<FileItem> items = new ArrayList<>();

    private final FileItemListener selectListener;

    private final PreviewListener previewListener;

    /**
     * Static, so every adapter shares these headers and each constructor replaces them; contains
     * and indexOf below look for these exact items.
     */
    private static FileItem foldersHeader;

    private static FileItem filesHeader;


    public PageGridAdapter(PreviewListener previewListener, FileItemListener selectListener) {
        super();
        itemSelector = new SelectionModel();
        itemSelector.setSelectable(false);

        this.previewListener = previewListener;
        this.selectListener = selectListener;

        foldersHeader = FileItem.createFolderHeader(BinderAppManager.getLocalizedString(R.string.Folders));
        filesHeader = FileItem.createFileHeader(BinderAppManager.getLocalizedString(R.string.Files));

        // Stable ids are declared here in the constructor, before the adapter can be set on a
        // RecyclerView.
        super.setHasStableIds(true);
    }

    /**
     * Headers get the fixed ids 1 and 2. Folders, files and pages get their id string's hashCode
     * widened to long. Anything else falls back to the base adapter's id.
     */
    @Override
    public long getItemId(int position) {
        if (null == items)
            return super.getItemId(position);

        FileItem item = items.get(position);
        if (item.isFolderHeader()) {
            return 1;
        } else if (item.isFileHeader()) {
            return 2;
        }

        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFolder) {
            return ((BinderFolder) entity).getId().hashCode();
        } else if (entity instanceof BinderFile) {
            return ((BinderFile) entity).getId().hashCode();
        } else if (entity instanceof Page) {
            return ((Page) entity).getId().hashCode();
        }
        return super.getItemId(position);
    }

    /**
     * View types: 5 is either header, 6 is a folder tile, 1 to 4 come from fileViewType, and 2
     * (image) is the fallback.
     */
    @Override
    public int getItemViewType(int position) {
        FileItem item = items.get(position);
        if (null == item) {
            return 2;
        } else if (item.isFolderHeader() || item.isFileHeader()) {
            return 5;
        } else if (item.isFolder()) {
            return 6;
        } else {
            EntityBase entity = item.getEntity();
            if (entity instanceof BinderFile) {
                return fileViewType((BinderFile) entity);
            }
        }
        return 2;
    }

    // Maps the page type of the file to one of the grid item layouts
    private int fileViewType(BinderFile file) {
        // A file without a page uses the image layout (type 2).
        Page page = file.getPage();
        if (null == page)
            return 2;

        // Page types 30, 40 and 70 map to the media layout, 0 to whiteboard, 20 and 60 to web, and
        // any other value to image, matching the cases in onCreateViewHolder.
        switch (page.getPageType()) {
            case 30:
            case 40:
            case 70:
                return 1;
            case 0:
                return 4;
            case 20:
            case 60:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Sizes are raw pixels. Tablets get a fixed 196 by 233 cell, and other devices split the
     * screen width into two cells.
     */
    private void applyGridSize(Context context, View view) {
        int width, height;
        if (AppUtils.isTablet(context)) {
            width = 196;
            height = 233;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Example: widthPixels 1080 gives (1080 - 40) / 2 = 520.
            width = (metrics.widthPixels - 40) / 2;
            // 1.1887755 is 233 / 196, the tablet cell's ratio, so 520 wide gives (int) 618.16 =
            // 618 high.
            height = (int) (width * 1.1887755f);

        }

        GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Header (5) and folder tile (6) views keep the size from their layout XML. Only page layouts
     * are resized, and unknown types inflate the image layout.
     */
    @Override
    public PageGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_media, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_image, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_web, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_whiteboard, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_image, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
        }

        return new PageGridViewHolder(view, itemSelector, this.previewListener, this.selectListener);
    }

    @Override
    public void onBindViewHolder(PageGridViewHolder holder, int position) {
        final FileItem item = items.get(position);
        // bind and setFileIndex run before refresh, so refresh sees the new index.
        holder.bind(item);
        if (!item.isFolder()) {
            // Index of the item relative to the files header
            int filesHeaderPosition = items.indexOf(filesHeader);
            // The index counts from the files header, so the header at 3 gives the item at 5 index
            // 2. When no file was added, indexOf returns -1 and no index is set.
            if (-1 != filesHeaderPosition) {
                holder.setFileIndex(position - filesHeaderPosition);
            }
        }
        holder.refresh();
    }

    /**
     * Adding does not notify the RecyclerView; callers finish with sortItems.
     */
    public void addFile(BinderFile file) {
        if (!items.contains(filesHeader)) {
            items.add(filesHeader);
        }

        FileItem item = FileItem.ofFile(file);
        items.add(item);
    }

    public void addFolder(BinderFolder folder) {
        if (!items.contains(foldersHeader)) {
            items.add(foldersHeader);
        }

        FileItem item = FileItem.ofFolder(folder);
        items.add(item);
    }

    /**
     * Does not notify either; showContent follows it with adds and sortItems.
     */
    public void clearItems() {
        if (null != items)
            items.clear();
    }

    /**
     * Out-of-range positions return null rather than throwing.
     */
    public FileItem getItem(int position) {
        if (null != this.items && position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Unlike getItem, this has no bounds check, so the position must be valid.
     */
    public boolean isHeader(int position) {
        FileItem item = items.get(position);
        return item.isFolderHeader() || item.isFileHeader();
    }

    /**
     * The sort decides the final order of headers, folders and files, and then redraws the whole
     * grid.
     */
    public void sortItems() {
        Collections.sort(items, FileAdapter.ITEM_COMPARATOR);
        super.notifyDataSetChanged();
    }

    public interface PreviewListener {
        void onPreview(FileItem item);
    }
}
