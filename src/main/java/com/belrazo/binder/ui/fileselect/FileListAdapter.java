/*
 * Backs a RecyclerView list of folders and files, grouped under two header rows. Callers clear the
 * list, add entities with addFolder and addFile, then call sortItems. The add methods insert the
 * shared header before the first entry of each kind. sortItems then orders header, folders, file
 * header and files, and refreshes the view. Every holder built here gets the same SelectionModel
 * and the listener passed to the constructor.
 */
package com.belrazo.binder.ui.fileselect;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.files.pageselect.FilesAdapter.FileItemListener;
import com.belrazo.binder.core.files.pageselect.FilesAdapter.ViewMode;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.SelectionModel;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
	private List<FileItem> items = new ArrayList<FileItem>();
	/**
	 * A single selection model handed to every holder created in onCreateViewHolder, so all rows
	 * read and change the same selection state.
	 */
	private SelectionModel selection = new SelectionModel();

	private FileItemListener listener = null;

	/**
	 * Header rows are single instances reused by addFile and addFolder, which check for them with
	 * List.contains before adding.
	 */
	private static FileItem folderHeader = null;
	private static FileItem fileHeader = null;

	public FileListAdapter(FileItemListener listener) {
		this.listener = listener;
		// Each construction rebuilds both headers with their captions taken from the Folders and
		// Files string resources.
		folderHeader = FileItem.createFolderHeader(BinderAppManager.getString(R.string.Folders));
		fileHeader = FileItem.createFileHeader(BinderAppManager.getString(R.string.Files));
	}

	/**
	 * Fixes a row's height to the second entry of the tablet or phone size table times the UI
	 * scale, truncated to int; for example a size of 120 at scale 2.0 gives 240 pixels, with width
	 * matching the parent.
	 */
	private void setGridItemSize(Context context, View view) {
		float screenDensity = UiUtils.getUiScale(context);
		float itemSize = AppUtils.isTablet(context) ? GridSizes.tablet[1] : GridSizes.phone[1];
		GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(
				GridLayoutManager.LayoutParams.MATCH_PARENT, (int) (itemSize * screenDensity));
		view.setLayoutParams(lp);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		FileItem item = items.get(position);
		if (item.isFolderHeader() || item.isFileHeader()) {
			return 1;
		}
		if (item.isFolder()) {
			return 2;
		}

		return 9;
	}

	/**
	 * The file header goes in only before the first file; adding folder A and then file B yields
	 * folderHeader, A, fileHeader, B.
	 */
	public void addFile(BinderFile file) {
		if (!items.contains(fileHeader)) {
			items.add(fileHeader);
		}
		items.add(FileItem.ofFile(file));
	}

	public void addFolder(BinderFolder folder) {
		if (!items.contains(folderHeader))
			items.add(folderHeader);
		items.add(FileItem.ofFolder(folder));
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Returns null only when the list is null; a position outside the list is passed straight to
	 * List.get.
	 */
	public FileItem getItem(int index) {
		if (items == null) {
			return null;
		}

		return items.get(index);
	}

	@Override
	public void onBindViewHolder(FileViewHolder holder, int position) {
		// Rows are always bound in list mode, after which the holder is asked to refresh against
		// the shared selection model.
		holder.bind(items.get(position), position, true, ViewMode.LIST);
		holder.notifySelectionChange();
	}

	@Override
	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		switch (viewType) {
		case 1:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
			break;
		case 2:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
			break;
		case 3:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
			setGridItemSize(parent.getContext(), view);
			break;
		case 4:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
			setGridItemSize(parent.getContext(), view);
			break;
		case 5:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
			setGridItemSize(parent.getContext(), view);
			break;
		case 6:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
			setGridItemSize(parent.getContext(), view);
			break;
		case 7:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
			setGridItemSize(parent.getContext(), view);
			break;
		case 8:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
			break;
		case 9:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
			break;
		default:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
		}
		return new FileViewHolder(view, selection, false, false, listener,false);
	}

	/**
	 * Returns without refreshing when the mode is unchanged or there is no selection model.
	 * Leaving selection mode clears the current selection first, and a full refresh lets every
	 * bound row redraw its state.
	 */
	public void setSelectionMode(boolean selectionMode) {
		if (selection == null || selection.isSelectionMode() == selectionMode) {
			return;
		}

		if (!selectionMode) {
			selection.clearSelection();
		}
		selection.setSelectionMode(selectionMode);
		super.notifyDataSetChanged();
	}

	/**
	 * Orders the folder header first, then pinned items, empty placeholders and folders, then the
	 * file header and files. Folders and files with a larger sort time come first.
	 */
	public Comparator<FileItem> comparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem lhs, FileItem rhs) {

			/* folder header always comes first */
			if (lhs.isFolderHeader()) {
				return -1;
			}

			if (rhs.isFolderHeader()) {
				return 1;
			}

			if (lhs.isPinned()) {
				return rhs.isPinned() ? 0 : -1;
			}

			if (rhs.isPinned()) {
				return 1;
			}

			if (lhs.isEmptyPlaceholder()) {
				return -1;
			}

			if (rhs.isEmptyPlaceholder()) {
				return 1;
			}

			if (lhs.isFolder()) {
				if (rhs.isFolder()) {
					// A folder with sort time 200 sorts ahead of one with 100, because left <
					// right returns 1 and moves lhs later.
					final long left = lhs.getSortTime();
					final long right = rhs.getSortTime();
					if (left < right)
						return 1;
					else if (left > right)
						return -1;
					return 0;
				}
				return -1;
			}

			if (rhs.isFolder())
				return 1;

			if (lhs.isFileHeader()) {
				return -1;
			}

			if (rhs.isFileHeader()) {
				return 1;
			}

			// longer more recent is first.
			{
				final long left = lhs.getSortTime();
				final long right = rhs.getSortTime();
				if (left < right)
					return 1;
				else if (left > right)
					return -1;
			}

			// When two files share a sort time, a favorite one comes before one that is not.
			if (lhs.isFavorite()) {
				return rhs.isFavorite() ? 0 : -1;
			}

			if (rhs.isFavorite()) {
				return 1;
			}

			return 0;
		}
	};

	/**
	 * Sorts in place and then refreshes the whole list, since any row may have changed position.
	 */
	public void sortItems() {
		Collections.sort(items, comparator);
		super.notifyDataSetChanged();
	}


}
