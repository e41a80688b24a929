/*
 * Shows a list of Page objects as fixed-height grid tiles and picks one of four tile layouts from
 * each page's type. Every holder gets the adapter's single SelectionModel and the listener set
 * when that holder is created. Each bind ends with the holder's notifySelectionChange call.
 * setPages swaps in a new list reference and redraws everything.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import java.util.List;

public class PageGroupAdapter extends RecyclerView.Adapter<PageViewHolder> {
    /**
     * Tile view types, chosen by the same page-type grouping as
     * FileListAdapter.getViewTypeForEntity.
     */
    private final static int ITEM_PAGE_MEDIA = 1;
    private final static int ITEM_PAGE_IMAGE = 2;
    private final static int ITEM_PAGE_WEB = 3;
    private final static int ITEM_PAGE_WHITEBOARD = 4;

    /**
     * One model shared by every holder this adapter creates.
     */
    private SelectionModel selectionManager = new SelectionModel();
    private PageGroupListener pageListener;
    /**
     * Held by reference, not copied. It is null after the no-arg constructor, and getItemCount
     * reads its size, so a list must be set before the adapter is queried.
     */
    private List<Page> pageGroups;

    public PageGroupAdapter(List<Page> pages) {
        this.pageGroups = pages;
    }

    public PageGroupAdapter() {
        this(null);
    }

    /**
     * Codes 0, 20 or 60, and 30, 40 or 70 get dedicated tiles; any other value gets an image tile.
     */
    private int getViewTypeForPage(Page page) {
        int pageType = page.getPageType();
        switch (pageType) {
            case 0:
                return ITEM_PAGE_WHITEBOARD;
            case 20:
            case 60:
                return ITEM_PAGE_WEB;
            case 30:
            case 40:
            case 70:
                return ITEM_PAGE_MEDIA;
            default:
                return ITEM_PAGE_IMAGE;
        }
    }

    /**
     * Same sizing as FileListAdapter.applyItemLayout: full width, with a height of 240 or 200
     * times the UI scale. For example, a tablet at scale 1.0 gets 240 pixels.
     */
    private void applyPageLayout(final Context context, View itemView) {
        float height;
        if (AppUtils.isTablet(context)) {
            height = 240 * UiUtils.getUiScale(context);
        } else {
            height = 200 * UiUtils.getUiScale(context);
        }
        itemView.setLayoutParams(new GridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) height));
    }

    @Override
    public int getItemCount() {
        return pageGroups.size();
    }

    @Override
    public int getItemViewType(int position) {
        Page page = pageGroups.get(position);
        if (page == null) {
            return ITEM_PAGE_IMAGE; // unknown
        }

        return getViewTypeForPage(page);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        holder.bind(pageGroups.get(position));
        holder.notifySelectionChange();
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        switch (viewType) {
            case ITEM_PAGE_MEDIA:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_page_group_media, parent, false);
                break;
            case ITEM_PAGE_WHITEBOARD:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_page_group_whiteboard, parent, false);
                break;
            case ITEM_PAGE_WEB:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_page_group_web, parent, false);
                break;
            case ITEM_PAGE_IMAGE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_page_group_image, parent, false);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_page_group_image, parent, false);
                break;
        }

        // Unlike FileListAdapter, every view type here, including the fallback, gets the fixed
        // tile height.
        applyPageLayout(parent.getContext(), itemView); // apply layout params
        // The listener is captured now, so setPageListener affects only holders created after it
        // runs.
        return new PageViewHolder(itemView, selectionManager, pageListener);
    }

    public void setPages(List<Page> items) {
        // Replaces the list reference without copying and redraws all rows.
        this.pageGroups = items;
        notifyDataSetChanged();
    }

    public void setPageListener(PageGroupListener listener) {
        pageListener = listener;
    }

    /**
     * Callbacks for a page tap and for a page's selection change. The adapter only hands the
     * listener to holders, which decide when to call it.
     */
    public static interface PageGroupListener {
        public void onPageClicked(Page page);

        public void onPageSelected(Page page, boolean selected);
    }
}
