/*
 * Keeps the entry list for RepositoryListFragment and pushes it to the view on attach.
 * saveSelection merges the enabled flags into the "apps" shared preferences and keeps the saved
 * list for later attaches.
 */
package com.belrazo.binder.fileimport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.vo.AddFileItem;

import java.util.List;

class RepositoryPresenterImpl implements RepositoryPresenter {

    private final Context context;
    private RepositoryView view;
    private List<AddFileItem> entries;

    public RepositoryPresenterImpl(Context context, List<AddFileItem> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void saveSelection(List<AddFileItem> items) {
        // The stored map keyed by type is loaded first, so types missing from items keep their
        // saved flags. A duplicate type in items overwrites the earlier one, and the last
        // occurrence wins.
        SharedPreferences prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        SparseBooleanArray state = AddMenuUtils.MenuIdStore.load(prefs);
        for (AddFileItem item : items) {
            state.put(item.getType(), item.isEnabled());
        }
        AddMenuUtils.MenuIdStore.save(prefs, state);
        // After a save, a later attachView shows the saved list instead of the original entries.
        entries = items;
    }

    @Override
    public void attachView(RepositoryView view) {
        this.view = view;
        if (this.view != null) {
            // A null view only clears the reference and gets no list.
            this.view.setListItems(entries);
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void initialize(AppSettings args) {

    }
}
