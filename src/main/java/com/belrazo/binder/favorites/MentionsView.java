/*
 * Lets the presenter hand the screen its mentions grouped by day, together with the order of the
 * days.
 */
package com.belrazo.binder.favorites;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MentionsView extends BaseView {
    void showMentions(Map<Date, List<DecoratedFeed>> feedsByDate, List<Date> dates);
}
