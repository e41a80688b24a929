/*
 * Presenter contract for a FavoriteView bound to an entity, adding opening and removing a feed.
 */
package com.belrazo.binder.favorites;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;

public interface FavoritePresenter extends Presenter<FavoriteView, EntityBase> {
	void openFeed(Feed feed);
	void removeFavorite(Feed feed);
}
