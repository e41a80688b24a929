/*
 * RecyclerView adapter for ImportItems held in a plain array that setItems replaces and sortItems
 * reorders. An item with a local icon resource shows it directly. Otherwise a placeholder is
 * loaded through Glide, a token is requested for the last path segment of the item's image URL,
 * and the token is loaded once it arrives, provided the holder still shows the same item. Reserved
 * types use a cell layout without the color filter.
 */
package com.belrazo.binder.fileimport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.common.framework.R;

import java.util.Arrays;
import java.util.Comparator;

class ImportAdapter extends RecyclerView.Adapter<ImportViewHolder>
{
    private final Context context;
    /**
     * Starts empty, so the count is 0 until setItems is called.
     */
    private ImportItem[] items = {};

    public ImportAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.length;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 selects the layout without the color filter in onCreateViewHolder.
        if (AddMenuUtils.isReservedType(items[position].getType())) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ImportViewHolder holder, int position) {
        ImportItem item = items[position];
        if (item.getIconRes() != 0) {
            holder.icon.setImageResource(item.getIconRes());
            // The dark-mode check is made only on API 29 and above, and it sets a black background
            // tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (context != null && AppUtils.isDarkMode(context)) {
                    holder.icon.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
                }
            }
        } else {
            // An icon resource of 0 marks an item whose image comes from a URL, such as a quick
            // link.
            int radius = context.getResources().getDimensionPixelSize(R.dimen.file_import_item_radius);
            final RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(radius));
            RequestManager requestManager = Glide.with(BinderAppManager.getAppContext());
            requestManager.applyDefaultRequestOptions(requestOptions);
            requestManager.load(R.drawable.quick_link_placeholder)
                    .apply(RequestOptions.placeholderOf(R.drawable.quick_link_placeholder)
                    .error(R.drawable.quick_link_placeholder))
                    .into(holder.icon);
            final String imageUrl = item.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                // For "a/b/c" the index is 3 and the token request uses "c"; a URL with no slash
                // gives -1 and skips the request.
                int index = imageUrl.lastIndexOf("/");
                if(index  >= 0 && index < imageUrl.length()){
                    SessionManager.getInstance().requestToken(imageUrl.substring(index + 1), new ResultCallback<String>() {
                        @Override
                        public void onCompleted(String token) {
                            int pos = holder.getAdapterPosition();
                            // By the time the token arrives, the holder may have been recycled or
                            // the array replaced, so only a holder still at the same item gets the
                            // image.
                            if (pos == RecyclerView.NO_POSITION || pos >= items.length || items[pos] != item) {
                                return;
                            }
                            if (!TextUtils.isEmpty(token)) {
                                RequestManager requestManager = Glide.with(BinderAppManager.getAppContext());
                                requestManager.applyDefaultRequestOptions(requestOptions);
                                requestManager.load(token)
                                        .apply(RequestOptions.placeholderOf(R.drawable.quick_link_placeholder)
                                        .error(R.drawable.quick_link_placeholder))
                                        .into(holder.icon);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        }

        holder.label.setText(item.getLabel());
        // Taps are handled by the item's own listener.
        holder.itemView.setOnClickListener(item.getClickListener());
    }

    @Override
    public ImportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 0) {
            view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.layout_file_import_recycleview_cell, parent, false);
        } else {
            // Do Not need ColorFilter
            view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.layout_file_import_recycleview_cell_no_colorfilter, parent, false);
        }
        ImportViewHolder holder = new ImportViewHolder(view);
        return holder;
    }

    public void setItems(ImportItem[] items) {
        // No change is notified here; the caller calls notifyDataSetChanged after sorting.
        this.items = items;
    }

    /**
     * Moves type 24 items to the front, followed by type 40 items. Every other pair compares
     * equal, so those items keep their relative order.
     */
    private Comparator<ImportItem> itemComparator = new Comparator<ImportItem>() {
        @Override
        public int compare(ImportItem o1, ImportItem o2) {
            if (o1.getType() == o2.getType()) {
                return 0;
            }
            if (o2.getType() == 24) {
                return 1;
            }
            if (o1.getType() == 24) {
                return -1;
            }

            if (o1.getType() == 40) {
                return -1;
            } else if (o2.getType() == 40) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * For example, types 0, 24, 40, 20 become 24, 40, 0, 20; an empty array is left as it is.
     */
    public void sortItems(){
        if (items != null && items.length > 0) {
            Arrays.sort(items, itemComparator);
        }
    }
}
