/*
 * Lets the member requests presenter replace, append or redraw list items and close the screen.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface MemberRequestsView extends BaseView {
    void refreshItems(List<Feed> feeds);

    void close();

    void addItems(List<Feed> feeds);

    void setListItems(List<Feed> items);
}
