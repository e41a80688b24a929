package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * The pager a PageLoader fills: the list of pages and files, the entity to show, progress, and
 * the changes of the list (loaded, refreshed keeping the current item, or a file changed).
 */
public interface BinderPagerView {
    void setListItems(List<EntityBase> pages);

    void jumpTo(EntityBase entity);

    void reload2();

    <T> void onListLoaded(List<T> tail);

    <T> void onListRefreshed(List<T> tail);

    <T> void onPageListChanged(List<T> tail);

    void showProgress();

    void hideProgress();

    /**
     * The page screen's side of the pager.
     */
    interface OnCorePagerListener {
        /**
         * The list changed; the listener may sort it in place before the pager shows it.
         */
        void onListItemsChanged(List<EntityBase> pages);

        void sortPages(List<EntityBase> pages);

        void onCurrentPageChanged(int position);

        void onPageChosen(int position);

        /**
         * The entity shown is gone from the list; true when the listener dealt with it.
         */
        boolean onCurrentItemNotFound();

        void onEmptyList();

        void onFileChanged(BinderFile file);
    }
}
