/*
 * Screen contract for the favorites list: show loaded feeds, close itself, and open a feed in
 * place.
 */
package com.belrazo.binder.favorites;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface FavoriteView extends BaseView {
    void setListItems(List<Feed> items);
    void close();
    void openFeed(Feed feed);
}
