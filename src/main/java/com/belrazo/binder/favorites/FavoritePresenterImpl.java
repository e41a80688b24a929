/*
 * Loads and edits the favorites list for either one binder or a whole user, and labels its rows.
 * setEntity chooses the interactor and the mode from the entity's type. attachView then shows
 * progress and subscribes for the feed list, which it passes to the view. openFeed and buildLabel
 * branch on the same mode, and cleanup releases the interactor, after which loading and removal do
 * nothing.
 */
package com.belrazo.binder.favorites;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.interactor.BinderFavoriteInteractor;
import com.belrazo.binder.model.interactor.FavoriteListInteractor;
import com.belrazo.binder.model.interactor.FeedInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class FavoritePresenterImpl implements FavoritePresenter, PinnedItemAdapter.ItemLabeler {

    private static final String TAG = "FavoritePresenterImpl";

    private FeedInteractor interactor;
    private FavoriteView view;
    /**
     * False until setEntity runs; true for any entity that is not a Board, null included.
     */
    private boolean isUserMode;

    @Override
    public void setEntity(EntityBase entityBase) {
        // A Board selects the binder-scoped interactor; anything else selects the user-wide one.
        if (entityBase instanceof Board) {
            isUserMode = false;
            interactor = new BinderFavoriteInteractor();
        } else {
            isUserMode = true;
            interactor = new FavoriteListInteractor();
        }

        interactor.bind(entityBase, null);
    }

    /**
     * Same as setEntity.
     */
    public void initialize(EntityBase entityBase) {
        setEntity(entityBase);
    }

    @Override
    public void openFeed(Feed feed) {
        // Without an attached view the request is logged and ignored.
        if (view == null) {
            Log.w(TAG, "jumpToFeed(), <mView> cannot be null!");
            return;
        }

        // In user mode the view navigates in place; in binder mode the screen closes and an
        // ActionPayload carrying the feed with code 128 is posted on the default EventBus.
        if(isUserMode) {
            view.openFeed(feed);
        } else {
            view.close();
            ActionPayload payload = new ActionPayload(feed, 128);
            EventBus.getDefault().post(payload);
        }
    }

    @Override
    public void removeFavorite(Feed feed) {
        if(interactor != null) {
            // The deletion's outcome is not acted on; the fragment has already removed the row.
            interactor.deleteFeed(feed, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void attachView(FavoriteView favoriteView) {
        this.view = favoriteView;

        // Progress is shown before subscribing, and both callbacks hide it.
        if(view != null) {
            view.showProgress();
        }
        if(interactor != null) {
            interactor.subscribe4(new ResultCallback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> list) {
                    // The view is checked again because detachView may clear it before the result
                    // arrives.
                    if (view != null) {
                        view.setListItems(list);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if(interactor != null) {
            // Nulling the field makes a second cleanup, and later attachView or removeFavorite
            // calls, do nothing.
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public String buildLabel(Context context, DecoratedFeed decoratedFeed) {
        Feed feed = decoratedFeed.getFeed();

        // User mode labels a row as actor name, bullet, conversation title; binder mode uses actor
        // name, bullet, the feed's favorite time formatted with the app's time flags.
        if(isUserMode) {
            return String.format("%s  \u2022  %s", FeedItemUtil.getActorName(feed),
                    ConversationUtils.getTodoConversationTitle(feed));
        } else {
            return String.format("%s  \u2022  %s", FeedItemUtil.getActorName(feed),
                    DateUtils.formatDateTime(context, feed.getFavoriteTimestamp(),
                            AppUtils.getTimeFormatFlag(context) | 0x115));

        }
    }

    @Override
    public boolean isTextOnly(DecoratedFeed decoratedFeed) {
        // No row is text-only.
        return false;
    }
}
