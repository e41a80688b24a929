/*
 * View that shows binders, scrolled to a given position and offset.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface FeedView extends BaseView {
    void showFeeds(List<UserBinder> binders, int position, int offset);
}
