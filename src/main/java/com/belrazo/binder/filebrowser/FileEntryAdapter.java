/*
 * Backs the file browser list. Each FileItem becomes a row: folders and drives get a fixed icon
 * and a disclosure arrow, and files get a type icon plus their formatted size and modified text.
 * The backing list is sorted with folders first and then by case-insensitive name, because
 * notifyDataSetChanged sorts it before every refresh. Files flagged as having a thumbnail load it
 * through Glide from a DownloadTask built from the downloader and binder id, and fall back to the
 * type icon.
 */
package com.belrazo.binder.filebrowser;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.list.FilterableListAdapter;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for ListView
 *
 */
public class FileEntryAdapter extends FilterableListAdapter<FileItem> {

    /**
     * Downloader given to every thumbnail DownloadTask, together with binderId.
     */
    private FileDownloader listener = null;
    private String binderId = null;

    public FileEntryAdapter(Context context, FileDownloader manager, String id, FileBrowserFragment2 fragment) {
        super(context);
        listener = manager;
        binderId = id;

    }

    /**
     * Substring tests run in order on the lower-cased MIME type, so the first match wins:
     * "video/mp4" gets the video icon, and a type containing both "text" and "zip" gets the text
     * icon. A null or unmatched type gets the generic file icon.
     */
    private int getIconResource(FileItem info) {
        String mimeType = info.mimeType;
        if (mimeType != null) {
            mimeType = mimeType.toLowerCase();
            if (mimeType.contains("video")) {
                return R.drawable.file_video;
            } else if (mimeType.contains("audio")) {
                return R.drawable.file_audio;
            } else if (mimeType.contains("image/")) {
                return R.drawable.file_image;
            } else if (mimeType.contains("text")) {
                return R.drawable.file_text;
            } else if (mimeType.contains("zip")) {
                return R.drawable.file_zip;
            } else if (mimeType.contains("powerpoint")) {
                return R.drawable.file_ppoint;
            } else if (mimeType.contains("msword")) {
                return R.drawable.file_word;
            } else if (mimeType.contains("ms-excel")) {
                return R.drawable.file_excel;
            } else if (mimeType.contains("pdf")) {
                return R.drawable.file_pdf;
            }
        }

        return R.drawable.file;
    }

    Comparator<FileItem> comparator = new Comparator<FileItem>() {
        public int compare(FileItem e1, FileItem e2) {
            return compareEntries(e1, e2);
        }
    };

    /**
     * Any folder sorts before any non-folder; drives count as non-folders and sort among files.
     * Within a group, names compare ignoring case, so "A.txt" comes before "b.txt".
     */
    private int compareEntries(FileItem e1, FileItem e2) {
        if (e1.type == FileItem.EntryType.ENTRY_FOLDER && e2.type != FileItem.EntryType.ENTRY_FOLDER) {
            return -1;
        }

        if (e1.type != FileItem.EntryType.ENTRY_FOLDER && e2.type == FileItem.EntryType.ENTRY_FOLDER) {
            return 1;
        }

        return e1.name.compareToIgnoreCase(e2.name);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        FileItem info = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.container.setBackgroundResource(R.drawable.list_cell_bg);
        String sizeStr = "";
        switch (info.type) {
            case ENTRY_FOLDER:
                // Clearing Glide first cancels a thumbnail request left over from the row's
                // earlier use, which could otherwise still finish and overwrite this icon.
                Glide.with(BinderAppManager.getAppContext()).clear(holder.iconView);
                holder.iconView.setImageResource(R.drawable.folder);
                holder.nameView.setText(info.name);
                holder.sizeView.setText("");
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.GONE);
                break;
            case ENTRY_FILE:
                // Size text uses the platform formatter for the app context, followed by the
                // modified value as is.
                sizeStr = String.format("%s, %s",
                        Formatter.formatFileSize(BinderAppManager.getAppContext(), info.size), info.modified);
                holder.nameView.setText(info.name);
                holder.sizeView.setText(sizeStr);
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.GONE);

                if (info.hasThumbnail) {
                    DownloadTask task = new DownloadTask(listener, info, binderId);
                    // Disk caching is off and hardware bitmaps are disallowed; the type icon is
                    // shown if the load fails, and the thumbnail cross-fades in when it arrives.
                    RequestBuilder requestBuilder = Glide.with(BinderAppManager.getAppContext()).asDrawable().
                            apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).disallowHardwareConfig()
                                    .error(getIconResource(info)));
                    requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                    requestBuilder.load(task);
                    requestBuilder.into(holder.iconView);
                } else {
                    Glide.with(BinderAppManager.getAppContext()).clear(holder.iconView);
                    holder.iconView.setImageResource(getIconResource(info));
                }
                break;
            case ENTRY_DRIVE:
                Glide.with(BinderAppManager.getAppContext()).clear(holder.iconView);
                holder.iconView.setImageResource(R.drawable.driver);
                holder.nameView.setText(info.name);
                holder.sizeView.setText("");
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.GONE);
                break;
            // Any other entry type leaves the recycled row's earlier text and icons in place.
            default:
                break;
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        FileEntryAdapter.ViewHolder holder = new FileEntryAdapter.ViewHolder();
        // Inflated with no parent, so the root view gets no layout parameters from the list.
        View v = LayoutInflater.from(context).inflate(R.layout.row_file_entry, null);

        holder.container = (LinearLayout) v.findViewById(R.id.layout_entry);
        holder.iconView = (ImageView) v.findViewById(R.id.iv_icon_left);
        holder.nameView = (TextView) v.findViewById(android.R.id.text1);
        holder.sizeView = (TextView) v.findViewById(android.R.id.text2);
        holder.arrowView = (ImageView) v.findViewById(R.id.iv_disclosure);

        v.setTag(holder);
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is reordered in place before observers are told, so every refresh also
        // re-sorts.
        Collections.sort(items, comparator);
        super.notifyDataSetChanged();
    }

    /**
     * Turns an empty URL into null, but only on items flagged as having a thumbnail; null or
     * non-empty URLs are left alone.
     */
    public void clearEmptyUrls() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).hasThumbnail && getItem(i).url != null && getItem(i).url.equals("")) {
                getItem(i).url = null;
            }
        }
    }

    /**
     * Created in newView and stored with setTag, then read back in bindView so each row looks up
     * its child views only once.
     */
    protected static class ViewHolder {
        public LinearLayout container;
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;
        public ImageView arrowView;
    }
}
