/*
 * Drives a paged file picker inside a list fragment. Subclasses supply the root listing, each
 * folder page adapter and the rules for which items may be imported. Opening a folder pushes its
 * adapter onto navStack and shows it, and going back pops it, so an empty stack means the root
 * listing is on screen. Rows are multi-checked, and each check change recomputes the right
 * action-bar button between Cancel and Import. onClick routes both bar buttons by the enum tag
 * stored on the view. The action bar may arrive through getActionBarConfig before the view exists,
 * so the list-view accessors tolerate a missing view.
 */
package com.belrazo.binder.ui.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.list.FilterableListAdapter;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class FileBrowserFragment<T> extends BaseFragment2 implements View.OnClickListener, ActionBarProvider {
    protected ActionBarView actionBar;
    /**
     * Adapter of the page on screen; once any folder has been opened it is also the top of
     * navStack.
     */
    protected FilterableListAdapter<T> currentAdapter;
    /**
     * Set to null in onDestroy, and every method here that reads it checks for that first.
     */
    protected Stack<FilterableListAdapter<T>> navStack = new Stack<>();
    /**
     * Last non-selectable item opened from a list; openFolder hands it to the new page through
     * setExtra.
     */
    protected T selectedItem;

    private enum RightButtonTag {
        CANCEL, UPLOAD
    }

    /**
     * At the root the left button is hidden; any pushed page shows Back tagged BACK, which onClick
     * turns into goBack.
     */
    private void updateBackButton() {
        if (actionBar != null) {
            if (isRoot()) {
                actionBar.hideLeftButton();
            } else {
                actionBar.showLeftTextButton(R.string.Back, LeftButtonTag.BACK);
            }
        }
    }

    /**
     * Selected items are read before the action-bar check, so that work is done even when there is
     * no bar to update.
     */
    private void updateActionButton() {
        List<T> selectedItems = getSelectedItems();
        if (actionBar == null) {
            return;
        }
        if (selectedItems == null || selectedItems.isEmpty()) {
            actionBar.showRightTextButton(R.string.Cancel, RightButtonTag.CANCEL);
        } else {
            actionBar.showRightTextButton(R.string.Import, RightButtonTag.UPLOAD);
        }
    }

    /**
     * Before the view exists there is no list, so an empty array stands for "nothing checked".
     */
    private SparseBooleanArray getCheckedPositions() {
        if (getListView() == null) {
            return new SparseBooleanArray();
        }
        return getListView().getCheckedItemPositions();
    }

    /**
     * With fewer than two pages there is nothing to pop back to, so the caller's isRoot decides
     * between Sign Out and no button. Two or more pages show Back.
     */
    protected void updateLeftButton(boolean isRoot) {
        if (navStack == null || navStack.size() < 2) {
            if (isRoot) {
                actionBar.showLeftTextButton(getSignOutLabel(), LeftButtonTag.SIGN_OUT);
            } else {
                actionBar.hideLeftButton();
            }
        } else {
            actionBar.showLeftTextButton(R.string.Back, LeftButtonTag.BACK);
        }
    }

    /**
     * After the swap, checked positions may point past the new items; updateActionButton recounts
     * through getSelectedItems, which skips such positions.
     */
    protected void replaceItems(List<T> list) {
        if (currentAdapter != null) {
            currentAdapter.clear();
            currentAdapter.addAll(list);
            updateActionButton();
        }
    }

    /**
     * Walks the sparse array of checked positions and keeps only true entries that still fall
     * inside the list adapter. Example: checks {0: true, 3: false, 7: true} with 5 rows give only
     * the row at 0, since 3 is unchecked and 7 is out of range. Items are read from the list
     * view's adapter; currentAdapter only has to be non-null.
     */
    protected List<T> getSelectedItems() {
        List<T> items = new ArrayList<>();
        SparseBooleanArray checkedItemPositions = getCheckedPositions();
        if (!(checkedItemPositions == null || checkedItemPositions.size() == 0 || this.currentAdapter == null)) {
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                if (checkedItemPositions.valueAt(i)) {
                    int position = checkedItemPositions.keyAt(i);
                    if (position < getListView().getAdapter().getCount()) {
                        items.add((T) getListView().getAdapter().getItem(position));
                    }
                }
            }
        }
        return items;
    }

    protected int getSignOutLabel() {
        return R.string.Sign_Out;
    }

    protected abstract boolean isSelectable(T t);

    /**
     * No pushed pages means the root listing is shown.
     */
    protected boolean isRoot() {
        if (this.navStack == null) {
            return true;
        }
        return this.navStack.isEmpty();
    }

    /**
     * Needs two pages because goBack closes the activity when popping leaves the stack empty.
     */
    public boolean canGoBack() {
        return this.navStack != null && this.navStack.size() > 1;
    }

    protected abstract boolean isSupportedFormat(T t);

    protected abstract boolean exceedsSizeLimit(T t);

    protected abstract FilterableListAdapter<T> createBrowserPage(String str);

    /**
     * Empty names and a destroyed fragment are ignored. The title becomes the folder's name, and
     * the right button falls back to Cancel because the new page starts with nothing checked.
     */
    protected void openFolder(String displayName) {
        if (!TextUtils.isEmpty(displayName) && this.navStack != null) {
            if (this.actionBar != null) {
                this.actionBar.setTitle(displayName);
                this.actionBar.showRightTextButton(R.string.Cancel, RightButtonTag.CANCEL);
            }
            FilterableListAdapter<T> fbar = createBrowserPage(displayName);
            this.currentAdapter = fbar;
            this.currentAdapter.setExtra(this.selectedItem);
            this.navStack.push(fbar);
            getListView().setAdapter(fbar);
        }
    }

    /**
     * Popping the last page, or calling with an empty stack, closes the activity instead of
     * showing an empty list. Example: with pages [A, B], B is popped and A becomes current, titled
     * with its filter text; with [A] alone the activity closes.
     */
    public void goBack() {
        if (this.navStack != null) {
            if (this.actionBar != null) {
                this.actionBar.showRightTextButton(R.string.Cancel, RightButtonTag.CANCEL);
            }
            if (this.navStack.isEmpty()) {
                UiUtils.closeActivity(getActivity());
                return;
            }

            this.navStack.pop();
            if (this.navStack.isEmpty()) {
                UiUtils.closeActivity(getActivity());
                return;
            }
            updateBackButton();
            onNavigationChanged();
            FilterableListAdapter<T> adapter = this.navStack.peek();
            this.currentAdapter = adapter;
            super.getListView().setAdapter(adapter);
            if (this.actionBar != null) {
                this.actionBar.setTitle(adapter.getFilterText());
            }
        }
    }

    protected void onNavigationChanged() {
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean fullscreen) {
        // The action bar is handed over here and the button state is refreshed at once.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                // the bar is configured before the view is made (onViewCreated)
                FileBrowserFragment.this.actionBar = actionBar;
                FileBrowserFragment.this.onNavigationChanged();
                FileBrowserFragment.this.updateActionButton();
            }
        };
    }

    /**
     * The tags come from the showLeftTextButton and showRightTextButton calls above, so each tag
     * maps to one action. Cancel finishes the activity with result 0 and no data.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            LeftButtonTag tag = (LeftButtonTag) v.getTag();
            if (tag == LeftButtonTag.SIGN_OUT) {
                signOut();
            } else if (tag == LeftButtonTag.BACK) {
                goBack();
            }
        } else if (id == R.id.btn_right_text) {
            RightButtonTag tag = (RightButtonTag) v.getTag();
            if (tag == RightButtonTag.CANCEL) {
                UiUtils.finishWithResult(getActivity(), 0, null);
            } else if (tag == RightButtonTag.UPLOAD) {
                upload(getSelectedItems());
            }
        }
    }

    protected abstract void loadRoot();

    protected abstract void openItem(T t);

    protected abstract void signOut();

    protected abstract void upload(List<T> list);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.rootView = inflater.inflate(R.layout.fragment_file_browser, container, false);
    }

    /**
     * Clearing the stack and adapter after super.onDestroy turns later navigation calls into
     * no-ops through their null checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.navStack != null) {
            this.navStack.clear();
            this.navStack = null;
        }
        this.currentAdapter = null;
    }

    /**
     * Refreshes the buttons in case selection or navigation changed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        onNavigationChanged();
        updateActionButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hosting activity must be an MXStackActivity; any other host throws
        // ClassCastException here.
        this.actionBar = ((MXStackActivity) getActivity()).getActionBarView();
        // CHOICE_MODE_MULTIPLE lets getCheckedItemPositions track several rows at once.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        loadRoot();
    }

    /**
     * Null until the fragment's view exists (the action bar is configured before it is).
     */
    @Override
    public ListView getListView() {
        return getView() == null ? null : super.getListView();
    }

    /**
     * At the root, any tap reloads the root listing. On a page, a selectable item stays checked
     * only if its format is supported and its size is within the limit; otherwise it is unchecked
     * again and a message is shown. A non-selectable item is remembered and opened. The back
     * button and the subclass hook are refreshed in every case.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (isRoot()) {
            loadRoot();
        } else if (this.currentAdapter != null) {
            T item = (T) l.getAdapter().getItem(position);
            if (isSelectable(item)) {
                if (isSupportedFormat(item)) {
                    if (exceedsSizeLimit(item)) {
                        l.setItemChecked(position, false);
                        UiUtils.showMessage(getActivity(), getString(R.string.You_have_exceeded_the_limit_on_file_size));
                    } else {
                        updateActionButton();
                    }
                } else {
                    l.setItemChecked(position, false);
                    UiUtils.showMessage(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
                }
            } else {
                this.selectedItem = item;
                openItem(item);
            }
        }
        updateBackButton();
        onNavigationChanged();
    }

    public enum LeftButtonTag {
        BACK, SIGN_OUT
    }
}
