/*
 * Contract for managing a user's categories: create, rename, delete and board assignment report
 * once through ResultCallback, while fetchCategories also drives the CategoryListener with later
 * added, updated and deleted categories.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Category;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface CategoryInteractor {
    interface CategoryListener {
        void onCategoriesAdded(List<Category> catrgories);

        void onCategoriesUpdated(List<Category> catrgories);

        void onCategoriesDeleted(List<Category> catrgories);
    }

    void createCategory2(String name, final ResultCallback<Category> callback);

    void fetchCategories(final ResultCallback<List<Category>> callback);

    void deleteCategory2(Category cat, final ResultCallback<Void> callback);

    void assignBoardToCategory(UserBinder binder, Category cat, final ResultCallback<Void> callback);

    void updateCategory2(Category cat, String name, final ResultCallback<Void> callback);

    /**
     * Only one listener is kept; a later call replaces it.
     */
    void setListener(CategoryListener listener);

    void cleanup();
}
