/*
 * Loads mentions for a user or a board through an interactor picked by the entity type, groups
 * them by calendar day, and hands the result to a MentionsView. Callers must call setBinder first,
 * then attach to fetch; detach drops the view and cleanup releases the interactor. Days are sorted
 * newest first, and the feeds within each day are sorted newest first too. The same map and list
 * objects are reused on every load and are passed to the view by reference.
 */
package com.belrazo.binder.favorites;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.interactor.FileInteractor;
import com.belrazo.binder.model.interactor.MentionInteractorImpl;
import com.belrazo.binder.model.interactor.MentionListInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.DateUtils;

public class MentionsPresenter implements IMentionsPresenter, FileInteractor.BinderFileListener {
    private static final String TAG = "MentionsPresenter";
    /**
     * Null until setBinder and again after cleanup; while it is null, attach fetches nothing.
     */
    private FileInteractor interactor;
    private MentionsView view;
    /**
     * Both collections are cleared and refilled on each load, so the view always holds these same
     * instances.
     */
    private Map<Date, List<DecoratedFeed>> feedsByDate;
    private List<Date> dates;
    private Comparator<Date> dateComparator;
    private Comparator<DecoratedFeed> feedComparator;
    public MentionsPresenter() {
        feedsByDate = new HashMap<Date, List<DecoratedFeed>>();
        dates = new ArrayList<Date>();
    }

    private void initComparators() {
        dateComparator = new Comparator<Date>() {
            @Override
            public int compare(Date previous, Date next) {
                // The arguments are reversed, so the order is descending; for example, May 3 comes
                // before May 1.
                return next.compareTo(previous);
            }
        };
        // Sorts by created time, newest first: times 200 and 100 compare as -1, so 200 comes
        // first, and equal times give 0.
        feedComparator = new Comparator<DecoratedFeed>() {
            @Override
            public int compare(DecoratedFeed leftVO, DecoratedFeed rightVO) {
                Feed left = leftVO.getFeed();
                Feed right = rightVO.getFeed();
                long leftTime = left.getCreatedTime();
                long rightTime = right.getCreatedTime();
                if(leftTime > rightTime) {
                    return -1;
                } else if(leftTime < rightTime) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * A null list leaves the previous groups untouched. Days are added in the order they are first
     * seen, and the caller sorts them later.
     */
    private void prepareData2(List<DecoratedFeed> feedList) {
        if(feedList == null) {
            Log.w(TAG, "prepareData(), no feeds!!");
            return;
        }
        dates.clear();
        feedsByDate.clear();
        // Group the feeds by the day they were created
        for(DecoratedFeed vo: feedList) {
            Feed feed = vo.getFeed();
            long timestamp = feed.getCreatedTime();
            // The time is cut to midnight in the default time zone, so feeds at 09:10 and 18:45 on
            // the same day share one key.
            Date date = DateUtils.truncate(new Date(timestamp), Calendar.DATE);
            if(!dates.contains(date)) {
                dates.add(date);
            }
            List vos = feedsByDate.get(date);
            if(vos == null) {
                vos = new ArrayList();
                feedsByDate.put(date, vos);
            }
            vos.add(vo);
        }
    }

    @Override
    public void setBinder(EntityBase binder) {
        if(binder instanceof Board) {
            interactor = new MentionListInteractor();
        } else {
            interactor = new MentionInteractorImpl();
        }
        interactor.uploadFile(binder, (FileInteractor.BinderFileListener)this);
    }

    @Override
    public void attach(MentionsView mentionsView) {
        view = mentionsView;
        initComparators();
        if(view != null) {
            view.showProgress();
        }
        if(interactor != null) {
            interactor.fetchBinderFiles(new ResultCallback<List<Feed>>() {

                @Override
                public void onCompleted(List<Feed> feeds) {
                    // Caching is on for each feed only while grouping and sorting read
                    // getCreatedTime many times, and it is switched off before the view gets the
                    // data.
                    List<DecoratedFeed> vos = DecoratedFeed.ofAll(feeds);
                    for(DecoratedFeed vo : vos) {
                        vo.getFeed().setCacheEnabled(true);
                    }
                    prepareData2(vos);
                    Collections.sort(dates, dateComparator);
                    for(List decoratedFeeds: feedsByDate.values()) {
                        Collections.sort(decoratedFeeds, feedComparator);
                    }
                    for(DecoratedFeed vo : vos) {
                        vo.getFeed().setCacheEnabled(false);
                    }
                    if(view != null) {
                        view.showMentions(feedsByDate, dates);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int i, String errorMessage) {
                    Log.e(TAG, "errorCode={}, message={}", i, errorMessage);
                    if(view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void detach() {
        view = null;
    }

    @Override
    public void cleanup() {
        if(interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onFilesAdded(List<Feed> list) {

    }

    @Override
    public void onFilesUpdated(List<Feed> list) {

    }

    @Override
    public void onFilesRemoved(List<Feed> list) {

    }
}
