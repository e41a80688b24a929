/*
 * Builds and shows a sortable list of binder folders and files in a RecyclerView, wrapping each
 * entity in a FileItem and choosing a row layout for each item. setItems rebuilds the list with an
 * optional signature folder, the shared files item, folders and then files, and sorts it with
 * itemComparator. That comparator puts the signature folder and the new-folder row first, folders
 * before headers and headers before files, and applies sortField and sortOrder within each group.
 * All row holders share one SelectionModel, which the selection methods drive by position.
 * viewMode switches file rows between list rows and grid tiles sized by applyItemLayout.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.files.pageselect.FilesAdapter.FileItemListener;
import com.belrazo.binder.core.files.pageselect.FilesAdapter.ViewMode;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder. Each must
     * stay distinct, because RecyclerView reuses a holder only for positions with an equal code.
     */
    private final static int ITEM_BOARD_SECTION = 12;
    public final static int ITEM_BOARD_IMG_FILE = 4;
    public final static int ITEM_BOARD_MEDIA_FILE = 3;
    public final static int ITEM_BOARD_MULTI_PAGE_FILE = 7;
    public final static int ITEM_BOARD_WEB_FILE = 5;
    public final static int ITEM_BOARD_LIST_FILE = 9;
    public final static int ITEM_BOARD_WB_FILE = 6;
    public final static int ITEM_BOARD_FOLDER_LIST = 2;
    public final static int ITEM_NEW_FOLDER = 10;
    final static int ITEM_BOARD_FOLDER_HEADER = 11;
    final static int ITEM_BOARD_FILES_HEADER = 1;

    private final static int ITEM_BOARD_SIGN_LIST = 13;

    /**
     * Static, so every adapter instance shares this one signature-folder item. setItems overwrites
     * its sign-turn flag and latest update time each time it inserts it.
     */
    private static FileItem signatureFolder =
            FileItem.ofSignatureFolder(BinderAppManager.getLocalizedString(R.string.Signature_Files));
    /**
     * Shared static item added by every setItems call. addItemIfAbsent keeps it from appearing
     * twice.
     */
    public final static FileItem filesFolder = FileItem.ofFilesFolder(BinderAppManager.getLocalizedString(R.string.Files));

    private final FileItemListener filter;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * One SelectionModel for the whole list, passed into every holder made in onCreateViewHolder.
     * The selection methods address it by position and item id.
     */
    private SelectionModel selectionManager;
    /**
     * Backing list in display order. The sort, add and removal methods change it in place, and
     * SelectionModel positions are indices into it.
     */
    private List<FileItem> items;
    private BinderFolderVO currentFolder;
    private ViewMode viewMode = ViewMode.LIST;
    /**
     * Starts unset. itemComparator treats an unset field like DATE and AUTHOR, falling through to
     * compareByDefault.
     */
    private SortField sortField;
    private SortOrder sortOrder = SortOrder.ASC;
    /**
     * Passed to every bind, so a change reaches only the rows bound afterwards.
     */
    private boolean selectable;

    /**
     * 构建一个 FileListAdapter 对象
     *
     * @param filter              FileItemListener
     * @param contextMenuListener View.OnCreateContextMenuListener
     * @param selectable          是否可选中
     */
    public FileListAdapter(final FileItemListener filter,
                           final View.OnCreateContextMenuListener contextMenuListener,
                           boolean selectable) {
        this.items = new ArrayList<>();
        this.selectionManager = new SelectionModel();
        this.filter = filter;
        this.contextMenuListener = contextMenuListener;
        this.selectable = selectable;
        // getItemId isn't overridden here, so the ids handed to the SelectionModel are
        // RecyclerView.Adapter's default, RecyclerView.NO_ID.
        setHasStableIds(false);
    }

    /**
     * Reads sortField at compare time, so after setSort the next sort uses the new field without a
     * new comparator. NAME and TYPE have their own rules; DATE, AUTHOR and an unset field use
     * compareByDefault.
     */
    public Comparator<FileItem> itemComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (sortField == SortField.NAME) {
                return compareByName(lhs, rhs);
            } else if (sortField == SortField.TYPE) {
                return compareByType(lhs, rhs);
            } else {
                return compareByDefault(lhs, rhs);
            }
        }
    };

    /**
     * Gives grid tiles a full-width cell with a fixed height of 240 on tablets or 200 on phones,
     * times the UI scale and truncated to int. For example, a phone at scale 1.5 gets 300 pixels.
     * The params are GridLayoutManager's type.
     */
    private void applyItemLayout(final Context context, View itemView) {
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

    /**
     * Ranks items into groups: signature folder, new-folder row, pinned items, top-level folders,
     * other folders, headers, then files. Pinned items tie with each other, and so do top-level
     * folders. Ordinary folders compare among themselves by getSortTime, and so do files. Example:
     * folders with sort times 100 and 200 give -1 under ASC, so 100 comes first, and 1 under DESC.
     */
    private int compareByDefault(FileItem lhs, FileItem rhs) {
        if (lhs.isSignatureFolder()) {
            return -1;
        }

        if (rhs.isSignatureFolder()) {
            return 1;
        }

        // New Folder comes right after the signature folder
        if (lhs.isNewFolder()) {
            return -1;
        }
        if (rhs.isNewFolder()) {
            return 1;
        }

        // Folder is ahead of files
        if (lhs.isTopLevelFolder()) {
            // A top-level folder goes after pinned items but before every remaining kind of item.
            if (rhs.isPinned()) {
                return 1;
            } else if (rhs.isTopLevelFolder()) {
                return 0;
            } else {
                return -1;
            }
        } else if (lhs.isPinned()) {
            return rhs.isPinned() ? 0 : -1;
        } else if (lhs.isFolder()) {
            if (rhs.isPinned() || rhs.isTopLevelFolder()) {
                return 1;
            } else if (rhs.isFolder()) {
                long lt = lhs.getSortTime();
                long lr = rhs.getSortTime();
                if (lt < lr) {
                    return sortOrder == SortOrder.ASC ? -1 : 1;
                } else if (lt > lr) {
                    return sortOrder == SortOrder.ASC ? 1 : -1;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        } else {
            // A header goes after all folders and pinned items and before files and other headers.
            if (lhs.isHeader()) {
                if (rhs.isPinned() || rhs.isTopLevelFolder() || rhs.isFolder()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            if (rhs.isPinned() || rhs.isTopLevelFolder() || rhs.isFolder() || rhs.isHeader()) {
                return 1;
            }
            // From here both sides are plain entries, ordered by sort time and flipped for DESC.
            long lt = lhs.getSortTime();
            long lr = rhs.getSortTime();
            if (lt < lr) {
                return sortOrder == SortOrder.ASC ? -1 : 1;
            } else if (lt > lr) {
                return sortOrder == SortOrder.ASC ? 1 : -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Keeps compareByDefault's group order but orders folders and files by case-insensitive name,
     * negated under DESC. For example, "apple" against "Banana" is negative, so "apple" leads in
     * ASC and follows in DESC. Names equal ignoring case fall back to compareByDefault, which
     * compares sort times.
     */
    private int compareByName(FileItem lhs, FileItem rhs) {
        if (lhs.isSignatureFolder()) {
            return -1;
        }

        if (rhs.isSignatureFolder()) {
            return 1;
        }

        if (lhs.isNewFolder()) {
            return -1;
        }
        if (rhs.isNewFolder()) {
            return 1;
        }

        if (lhs.isTopLevelFolder()) {
            if (rhs.isPinned()) {
                return 1;
            } else if (rhs.isTopLevelFolder()) {
                return 0;
            } else {
                return -1;
            }
        } else if (lhs.isPinned()) {
            return rhs.isPinned() ? 0 : -1;
        } else if (lhs.isFolder()) {
            if (rhs.isPinned() || rhs.isTopLevelFolder()) {
                return 1;
            } else if (rhs.isFolder()) {
                String ln = lhs.getName();
                String ln2 = rhs.getName();
                if (!TextUtils.isEmpty(ln) && !TextUtils.isEmpty(ln2)) {
                    int value = ln.compareToIgnoreCase(ln2);
                    if (value != 0) {
                        return sortOrder == SortOrder.ASC ? value : -value;
                    } else {
                        return compareByDefault(lhs, rhs);
                    }
                } else if (TextUtils.isEmpty(ln) && TextUtils.isEmpty(ln2)) {
                    return compareByDefault(lhs, rhs);
                } else {
                    // When exactly one folder name is empty, the unnamed folder goes first
                    // whatever the sortOrder.
                    return TextUtils.isEmpty(ln) ? -1 : 1;
                }
            } else {
                return -1;
            }
        } else {
            if (lhs.isHeader()) {
                if (rhs.isPinned() || rhs.isTopLevelFolder() || rhs.isFolder()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            if (rhs.isPinned() || rhs.isTopLevelFolder() || rhs.isFolder() || rhs.isHeader()) {
                return 1;
            }
            String ln = lhs.getName();
            String ln2 = rhs.getName();
            // Unlike folders, a file with an empty name isn't put first: any empty name sends the
            // pair straight to the sort-time comparison.
            if (!TextUtils.isEmpty(ln) && !TextUtils.isEmpty(ln2)) {
                int value = ln.compareToIgnoreCase(ln2);
                if (value != 0) {
                    return sortOrder == SortOrder.ASC ? value : -value;
                }
            }
            return compareByDefault(lhs, rhs);
        }
    }

    /**
     * Same group order, but folders are ordered only by sort time. Files are ordered by
     * case-insensitive getTypeName, negated under DESC. Sort time breaks ties and also decides
     * when either type name is empty.
     */
    private int compareByType(FileItem lhs, FileItem rhs) {
        if (lhs.isSignatureFolder()) {
            return -1;
        }

        if (rhs.isSignatureFolder()) {
            return 1;
        }

        if (lhs.isNewFolder()) {
            return -1;
        }
        if (rhs.isNewFolder()) {
            return 1;
        }

        if (lhs.isTopLevelFolder()) {
            if (rhs.isPinned()) {
                return 1;
            } else if (rhs.isTopLevelFolder()) {
                return 0;
            } else {
                return -1;
            }
        } else if (lhs.isPinned()) {
            return rhs.isPinned() ? 0 : -1;
        } else if (lhs.isFolder()) {
            if (rhs.isPinned() || rhs.isTopLevelFolder()) {
                return 1;
            } else if (rhs.isFolder()) {
                return compareByDefault(lhs, rhs);
            } else {
                return -1;
            }
        } else {
            if (lhs.isHeader()) {
                if (rhs.isPinned() || rhs.isTopLevelFolder() || rhs.isFolder()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            if (rhs.isPinned() || rhs.isTopLevelFolder() || rhs.isFolder() || rhs.isHeader()) {
                return 1;
            }
            String ln = lhs.getTypeName();
            String ln2 = rhs.getTypeName();
            if (!TextUtils.isEmpty(ln) && !TextUtils.isEmpty(ln2)) {
                int value = ln.compareToIgnoreCase(ln2);
                if (value != 0) {
                    return sortOrder == SortOrder.ASC ? value : -value;
                }
            }
            return compareByDefault(lhs, rhs);
        }
    }

    // Maps the page type to the grid item view type
    private int getViewTypeForEntity(Page page) {
        // Only the listed page-type codes get dedicated tiles; any other value falls back to the
        // image tile.
        int pageType = page.getPageType();
        switch (pageType) {
            case 0:
                return ITEM_BOARD_WB_FILE;
            case 20:
            case 60:
                return ITEM_BOARD_WEB_FILE;
            case 30:
            case 40:
            case 70:
                return ITEM_BOARD_MEDIA_FILE;
            default:
                return ITEM_BOARD_IMG_FILE;
        }
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        List<FileItem> items = this.items;
        if (items == null)
            return;

        FileItem item = items.get(position);
        if (item == null)
            return;
        // The check mark is hidden before binding so a reused holder starts without it. The holder
        // then gets the selectable flag, view mode and current folder, and finally reports its
        // position to the shared SelectionModel.
        holder.setCheckVisible(false);
        holder.bind(item, position, selectable, viewMode, currentFolder);
        holder.notifySelectionChange();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Only grid tile types and the fallback get the fixed-height cell from applyItemLayout.
        // Headers, sections, list rows and the new-folder row keep their inflated size.
        switch (viewType) {
            case ITEM_BOARD_FILES_HEADER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case ITEM_BOARD_FOLDER_HEADER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_header, parent, false);
                break;
            case ITEM_BOARD_IMG_FILE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                applyItemLayout(parent.getContext(), itemView);
                break;
            case ITEM_BOARD_MEDIA_FILE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                applyItemLayout(parent.getContext(), itemView);
                break;
            case ITEM_BOARD_MULTI_PAGE_FILE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyItemLayout(parent.getContext(), itemView);
                break;
            case ITEM_BOARD_WB_FILE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyItemLayout(parent.getContext(), itemView);
                break;
            case ITEM_BOARD_WEB_FILE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                applyItemLayout(parent.getContext(), itemView);
                break;
            case ITEM_BOARD_LIST_FILE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
            case ITEM_BOARD_SIGN_LIST:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_sign_file_list_view, parent, false);
                break;
            case ITEM_BOARD_FOLDER_LIST:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case ITEM_NEW_FOLDER: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_new_folder_view, parent, false);
                // The new-folder layout's root must be a TextView for this cast. Its label is the
                // localized New Folder text inserted into the add format string, tinted with the
                // theme color.
                TextView textView = (TextView) itemView;
                textView.setText(BinderAppManager.getFormattedString(R.string.add_format, BinderAppManager.getLocalizedString(R.string.New_Folder)));
                textView.setTextColor(ThemeManager.getInstance().getThemeColor());
                break;
            }
            case ITEM_BOARD_SECTION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_section, parent, false);
                break;
            // Unknown view types fall back to an image tile.
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                applyItemLayout(parent.getContext(), itemView);
                break;
        }
        // Every holder shares the adapter's SelectionModel, filter and context-menu listener.
        return new FileViewHolder(itemView, selectionManager, filter, contextMenuListener, true);
    }

    /**
     * 当移除实体文件的时候，RecyclerView 的适配器会受到通知，进行移除操作
     *
     * @param entity 要移除的实体文件
     */
    public void onEntityRemoved(BinderFile entity) {
        // Locks on the list while scanning and removes only the first item whose matches accepts
        // the entity. No change notification is sent from here, so the RecyclerView learns of the
        // removal only from a later notify.
        synchronized (items) {
            Iterator<FileItem> it = items.iterator();
            while (it.hasNext()) {
                FileItem item = it.next();
                if (item == null)
                    continue;
                if (item.matches(entity)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * 当移除实体文件夹的时候，RecyclerView 的适配器会受到通知，进行移除操作
     *
     * @param entity 要移除的实体文件夹
     */
    public void onEntityRemoved(BinderFolder entity) {
        // Folder variant of the same scan: first match only, and no notification.
        Iterator<FileItem> it = items.iterator();
        while (it.hasNext()) {
            FileItem item = it.next();
            if (item == null)
                continue;
            if (item.matches(entity)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * 选中所有可被选中的 item，并刷新 RecyclerView 的适配器
     */
    public void notifySelectionChanged() {
        // Marks every selectable row as selected in the SelectionModel by position and item id. It
        // then refreshes all rows, so each holder rebinds and reports its state again.
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            FileItem item = getItemAt(i);
            if (item.isSelectable() && selectionManager != null)
                selectionManager.setSelected(i, getItemId(i), true);
        }
        super.notifyDataSetChanged();
    }

    /**
     * 设置 RecyclerView 的适配器内是否可被选中
     *
     * @param selectable 是否可被选中
     */
    public void setSelectable(boolean selectable) {
        // Nothing is refreshed here; the value reaches rows as they are next bound.
        this.selectable = selectable;
    }

    /**
     * 保存上次的状态值，并进行空间列表展示列表的切换，更新Adapter
     *
     * @param viewMode 要更新的展示列表的状态值
     */
    public void setViewMode(ViewMode viewMode) {
        // getItemViewType returns different types for file rows in LIST and grid modes, so a full
        // refresh is needed to re-create those rows. Passing the current mode again does nothing.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            super.notifyDataSetChanged();
        }
    }

    /**
     * 设置文件信息，在空间页面通用该方法
     *
     * @param folders            文件夹列表
     * @param files              文件列表
     * @param insertSpecialItems 是否插入Signature文件夹
     * @param isMySignTurn       是否是自己签名
     */
    public void setItems(List<BinderFolder> folders, List<BinderFile> files, boolean insertSpecialItems, boolean isMySignTurn, long latestUpdatedTime) {
        // Rebuilds the list from scratch and skips null folder or file lists.
        synchronized (items) {
            if (items != null)
                items.clear();
        }

        // The signature folder object is static, so this call's sign-turn flag and time also show
        // in any other adapter holding it.
        if (insertSpecialItems) {
            signatureFolder.setSignTurn(isMySignTurn);
            signatureFolder.setLatestUpdatedTime(latestUpdatedTime);
            addItemIfAbsent(signatureFolder);
        }

        addItemIfAbsent(filesFolder);
        if (folders != null) {
            for (BinderFolder folder : folders) {
                addFolder(folder);
            }
        }
        if (files != null) {
            for (BinderFile file : files) {
                addFile(file);
            }
        }
        // sortItems also calls notifyDataSetChanged, so no separate refresh is needed.
        sortItems();
    }

    /**
     * 设置可被选中
     *
     * @param enabled 是否开启选中
     */
    public void setSelectionMode(boolean enabled) {
        // Acts only on a real change. Turning selection off clears the model before disabling it.
        if (selectionManager != null && selectionManager.isEnabled() != enabled) {
            if (!enabled) {
                selectionManager.clear();
            }
            selectionManager.setEnabled(enabled);
            super.notifyDataSetChanged();
        }
    }

    /**
     * 设置展示的排序方法
     *
     * @param field 排序分类
     * @param order 排序方式
     */
    public void setSort(SortField field, SortOrder order) {
        // Only stores the settings. The order changes on the next sortItems or onEntityChanged
        // call, because itemComparator reads these fields at compare time.
        sortField = field;
        sortOrder = order;
    }

    /**
     * 是否只含有特殊的item，例如只含有签名文件夹等这些我们不处理的特殊item，就认为是空数据的情况
     *
     * @return true: 只含有特殊item, false: 还含有除去特殊item的其他item类型
     */
    public boolean hasOnlySpecialItems() {
        // Counts the signature folder, headers, the new-folder row and sections as special; an
        // empty list also returns true.
        for (FileItem item : items) {
            if (!item.isSignatureFolder() && !item.isHeader() && !item.isNewFolder() && !item.isSection()) {
                return false;
            }
        }
        return true;
    }

    public void setSearchMode(boolean mode) {

    }

    /**
     * 对 RecyclerView 的适配器内的数据进行排序
     */
    public void sortItems() {
        // Sorts the backing list in place with itemComparator, then redraws every row.
        Collections.sort(items, itemComparator);
        super.notifyDataSetChanged();
    }

    /**
     * 实体文件或文件夹有变化的时候，更新对应 RecyclerView 的适配器
     *
     * @param obj 有变化的实体文件或文件夹
     */
    public void onEntityChanged(EntityBase obj) {
        // The changed entity isn't inspected; the whole list is re-sorted and redrawn, so any new
        // name, sort time or type is reflected in the order.
        Collections.sort(items, itemComparator);
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FileItem item = items.get(position);
        // Checks run in priority order: header, section, new-folder row, folder, then file. In
        // LIST mode, file rows become list rows, with signature files getting their own row. In
        // grid mode, the first page of a BinderFile, or the Page entity itself, picks the tile,
        // and an entity with no page gets an image tile.
        if (item.isHeader()) {
            return ITEM_BOARD_FILES_HEADER;
        }

        if (item.isSection()) {
            return ITEM_BOARD_SECTION;
        }

        if (item.isNewFolder()) {
            return ITEM_NEW_FOLDER;
        }

        if (item.isFolder()) {
            return ITEM_BOARD_FOLDER_LIST;
        }

        if (viewMode == ViewMode.LIST) {
            if (item.isSignatureFile()) {
                return ITEM_BOARD_SIGN_LIST;
            }
            return ITEM_BOARD_LIST_FILE;
        }

        Page page = null;
        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFile) {
            page = ((BinderFile) entity).getFirstPage();
        } else if (entity instanceof Page) {
            page = (Page) entity;
        }

        if (page == null) {
            return ITEM_BOARD_IMG_FILE; // unknown
        }

        return getViewTypeForEntity(page);
    }

    /**
     * 向 RecyclerView 的适配器内添加文件数据
     *
     * @param entity 向 RecyclerView 的适配器内添加文件数据
     * @return FileItem对象
     */
    public FileItem addFile(BinderFile entity) {
        // Appends without sorting or notifying, so the item moves to its sorted place only after
        // sortItems. The new item is returned.
        FileItem item = FileItem.ofFile(entity);
        items.add(item);
        return item;
    }

    /**
     * 向 RecyclerView 的适配器内添加文件夹数据
     *
     * @param entity 向 RecyclerView 的适配器内添加文件夹数据
     */
    public void addFolder(BinderFolder entity) {
        // Like addFile: appended unsorted and without a refresh.
        items.add(FileItem.ofFolder(entity));
    }

    /**
     * 向 RecyclerView 的适配器内添加不存在的特殊对象（例如签名文件夹，文件头）
     *
     * @param item 要存入的对象
     */
    public void addItemIfAbsent(FileItem item) {
        // Presence is tested with List.contains, so it relies on FileItem.equals; passing the same
        // instance again is found and not added.
        if (!items.contains(item))
            items.add(item);
    }

    /**
     * 当所有实体文件/文件夹被取消选中，通知 RecyclerView 的适配器取消掉对勾选的显示，重新获取相关数据
     */
    public void clearSelection() {
        // Counterpart of notifySelectionChanged: deselects every selectable row in the model, then
        // refreshes all rows.
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            FileItem item = getItemAt(i);
            if (item.isSelectable() && selectionManager != null)
                selectionManager.setSelected(i, getItemId(i), false);
        }
        super.notifyDataSetChanged();
    }

    /**
     * 获取指定下标index的item数据
     *
     * @param index 下标，表示位置的数字
     * @return index下标对应的FileItem
     */
    public FileItem getItemAt(int index) {
        // Returns null instead of throwing for a negative or too-large index.
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        } else {
            return items.get(index);
        }
    }

    /**
     * 获取适配器内部存储entity的FileItem对象
     *
     * @param entity BinderFile实体文件
     * @return 存储entity的FileItem对象
     */
    public FileItem findItem(BinderFile entity) {
        // Returns the first item whose matches accepts the entity, or null.
        for (FileItem item : items) {
            if (item.matches(entity)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取entity实体文件对应的下标值
     *
     * @param entity 实体文件
     * @return 下标值
     */
    public int indexOfFile(BinderFile entity) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                EntityBase eb = item.getEntity();
                // Compares by reference, not through matches, so only the exact BinderFile
                // instance stored in an item is found; otherwise -1.
                if (eb instanceof BinderFile && entity == eb) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取所有被勾选的文件对应的实体列表
     *
     * @return 被勾选的文件对应的实体列表
     */
    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> selectedFiles = new ArrayList<>();
        if (selectionManager == null)
            return selectedFiles;

        // Positions at or past the current list size are skipped, and folders, headers and
        // sections are dropped. Every other selected item's entity is cast to BinderFile.
        List<Integer> selectedItems = selectionManager.getSelectedPositions();
        if (selectedItems != null) {
            for (int pos : selectedItems) {
                if (pos < items.size()) {
                    FileItem item = items.get(pos);
                    if (item.isFolder() || item.isHeader() || item.isSection())
                        continue;
                    selectedFiles.add((BinderFile) item.getEntity());
                }
            }
        }
        return selectedFiles;
    }

    /**
     * 判断是否存在文件
     *
     * @return True 有，False 没有
     */
    public boolean hasFiles() {
        if (items == null) return false;
        for (FileItem item : items) {
            // Any non-null item that is neither a folder nor a header returns true; other special
            // rows aren't excluded here.
            if (item != null && !item.isFolder() && !item.isHeader())
                return true;
        }
        return false;
    }

    /**
     * 判断是否所有的 item 都已选择，不含Folder文件夹类型
     *
     * @return True 都选择了，不包括Folder文件夹类型; False 没有选择全部，含有没被选择的非Folder文件夹类型
     */
    public boolean areAllItemsChecked() {
        // Starts true, so the result is true when there are no selectable non-folder, non-header
        // rows or the model is null. Example: rows [folder, file A selected, file B unselected]
        // give false because of B.
        boolean allChecked = true;
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            FileItem item = getItemAt(i);
            if (item != null && item.isSelectable()) // 只看可选择的
                if (!item.isFolder() && !item.isHeader()) { // 排除Folder类型
                    if (selectionManager != null) {
                        if (!selectionManager.isSelected(i, getItemId(i))) {
                            allChecked = false;
                        }
                    }
                }
        }
        return allChecked;
    }

    /**
     * 判断指定位置的 item 是否是特殊类型
     *
     * @return True 是特殊类型 ; False 不是特殊类型
     */
    public boolean isSpecialItemAt(int position) {
        // Only the upper bound is checked. Unlike hasOnlySpecialItems, the new-folder row isn't
        // counted as special here.
        if (position >= items.size())
            return false;
        FileItem item = items.get(position);
        return item.isSignatureFolder() || item.isHeader() || item.isSection();
    }

    public boolean isSelectionMode() {
        return selectionManager != null && selectionManager.isEnabled();
    }

    /**
     * Direction used inside each group by the comparators: DESC negates name and type comparisons
     * and flips the sort-time result.
     */
    public enum SortOrder {
        ASC(0),
        DESC(1);

        private int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SortField {
        NAME(0),
        DATE(1),
        TYPE(2),
        AUTHOR(3);

        private int value;

        SortField(int value) {
            this.value = value;
        }

        /**
         * Looks up a field by its numeric code and falls back to DATE for an unknown code. For
         * example, fromValue(2) gives TYPE and fromValue(9) gives DATE.
         */
        public static SortField fromValue(int value) {
            for (SortField f : SortField.values()) {
                if (f.value == value) {
                    return f;
                }
            }

            return DATE;
        }

        public int getValue() {
            return value;
        }
    }
}
