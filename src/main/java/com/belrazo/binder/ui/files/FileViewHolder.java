package com.belrazo.binder.ui.files;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.files.pageselect.FilesAdapter.FileItemListener;
import com.belrazo.binder.core.files.pageselect.FilesAdapter.ViewMode;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;

/**
 * A row of a file list (header, folder, file or page, as a list row or a grid tile): shows the
 * item's name, time and thumbnail, the check mark in selection mode, and reports taps to the
 * screen's listener. In selection mode a tap on a selectable row flips its selection instead.
 */
public class FileViewHolder extends BaseFileViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private final FileItemListener listener;
    private final boolean checkable;
    private final boolean showInfo;
    private final TextView title;
    private final TextView name;
    private final TextView info;
    private final ImageView thumbnail;
    private final ImageView icon;
    private final CheckBox check;
    private FileItem item;

    /**
     * @param checkable    whether the row shows a check mark in selection mode
     * @param showInfo     whether the row shows the item's time under its name
     * @param longClickable whether a long press is reported to the listener
     */
    public FileViewHolder(View itemView, SelectionModel selectionModel, boolean checkable, boolean showInfo,
                          FileItemListener listener, boolean longClickable) {
        super(itemView, selectionModel);
        this.listener = listener;
        this.checkable = checkable;
        this.showInfo = showInfo;
        title = (TextView) itemView.findViewById(R.id.title);
        name = (TextView) itemView.findViewById(R.id.tv_file_name);
        info = (TextView) itemView.findViewById(R.id.tv_file_info);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_file_thumbnail);
        icon = (ImageView) itemView.findViewById(R.id.iv_icon);
        check = (CheckBox) itemView.findViewById(R.id.checkbox);
        if (check != null) {
            // The mark follows the selection model; the row's tap is what changes it.
            check.setClickable(false);
        }
        itemView.setOnClickListener(this);
        if (longClickable) {
            itemView.setOnLongClickListener(this);
        }
    }

    /**
     * A checkable row of the binder files tab, with its context menu.
     */
    public FileViewHolder(View itemView, SelectionModel selectionModel, FileItemListener listener,
                          View.OnCreateContextMenuListener contextMenuListener, boolean showInfo) {
        this(itemView, selectionModel, true, showInfo, listener, true);
        if (contextMenuListener != null) {
            itemView.setOnCreateContextMenuListener(contextMenuListener);
        }
    }

    public void bind(FileItem item, int position, boolean selectable, ViewMode viewMode) {
        bind(item, position, selectable, viewMode, null);
    }

    /**
     * Shows the item. The check mark shows for a selectable item while the list is selectable and
     * in selection mode; the current folder, when given, is the folder the list shows.
     */
    public void bind(FileItem item, int position, boolean selectable, ViewMode viewMode, BinderFolderVO currentFolder) {
        this.item = item;
        if (title != null) {
            title.setText(item.getName());
        }
        if (name != null) {
            name.setText(item.getName());
        }
        if (info != null) {
            long time = item.getSortTime();
            boolean shown = showInfo && !item.isHeader() && (time > 0 || item.isSignTurn());
            info.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (item.isSignTurn()) {
                info.setText(R.string.YOUR_TURN);
            } else if (time > 0) {
                info.setText(DateUtils.formatDateTime(itemView.getContext(), time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            }
        }
        if (icon != null) {
            icon.setImageResource(item.isFolder() ? R.drawable.folder : R.drawable.file);
        }
        if (thumbnail != null) {
            Page page = null;
            EntityBase entity = item.getEntity();
            if (entity instanceof BinderFile) {
                page = ((BinderFile) entity).getFirstPage();
            } else if (entity instanceof Page) {
                page = (Page) entity;
            }
            if (page != null) {
                ImageLoader.loadThumbnail(page, thumbnail, item.isFolder() ? R.drawable.folder : R.drawable.file);
            } else {
                thumbnail.setImageResource(item.isFolder() ? R.drawable.folder : R.drawable.file);
            }
        }
        setCheckVisible(checkable && selectable && item.isSelectable() && selectionModel != null
                && selectionModel.isSelectionMode());
    }

    public void setCheckVisible(boolean visible) {
        if (check != null) {
            check.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (check != null) {
            check.setChecked(selected);
        }
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        int position = getAdapterPosition();
        if (item.isSelectable() && selectionModel != null && selectionModel.toggleSelection(this)) {
            if (listener != null) {
                listener.onItemSelectionChanged(itemView, position, getItemId(), isSelected());
            }
        } else if (listener != null) {
            listener.onItemClick(itemView, position, getItemId());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener == null) {
            return false;
        }
        ViewParent parent = itemView.getParent();
        return listener.onItemLongClick(parent instanceof RecyclerView ? (RecyclerView) parent : null,
                getAdapterPosition(), getItemId());
    }
}
