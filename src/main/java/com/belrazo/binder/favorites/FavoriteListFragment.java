/*
 * Shows a list of favorited feeds for either a user or a single binder, chosen by the
 * Parcels-wrapped "entity" argument read in onCreate. onCreate creates the presenter and hands it
 * the entity. onViewCreated builds the adapter with that presenter as row labeler and then
 * attaches this fragment as its view, and the presenter pushes loaded feeds back through
 * setListItems. A tap opens a feed through a host-supplied listener when one is registered,
 * otherwise through the presenter. Removal by the row indicator or the context menu drops the row
 * locally and asks the presenter to delete it.
 */
package com.belrazo.binder.favorites;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import org.parceler.Parcels;

import java.util.List;

public class FavoriteListFragment extends BaseFragment2 implements FavoriteView, View.OnClickListener, AdapterView.OnItemClickListener, PinnedItemAdapter.OnIndicatorClickListener, ActionBarProvider {
    /**
     * Created in onViewCreated and null before then, which is why selectObject checks it.
     */
    protected PinnedItemAdapter adapter;
    protected FavoritePresenter presenter;
    /**
     * Looked up only when arguments are present and may stay null; onItemClick then falls back to
     * the presenter.
     */
    protected MyFavoritesControllerImpl favoritesController;

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // Group 10 and item 100 must match the check in onContextItemSelected, or choosing
            // Remove does nothing here.
            contextMenu.add(10, 100, 0, getString(R.string.Remove));
        }
    };

    /**
     * The row is removed and the list redrawn before the presenter is asked to delete, so the list
     * changes without waiting for the deletion result.
     */
    private void selectObject(DecoratedFeed decoratedFeed) {
        if (adapter != null) {
            adapter.remove(decoratedFeed);
            adapter.notifyDataSetChanged();
        }
        if (presenter != null) {
            presenter.removeFavorite(decoratedFeed.getFeed());
        }
    }

    @Override
    public ActionBarConfig getActionBarStyler(boolean isIncludeSearchButton) {
        // The bar gets the Bookmarks title and a white Close text on a coloured header; onClick
        // closes the screen for the btn_right_text id.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Bookmarks);
                actionBarView.reset();
                actionBarView.setRightButtonText(R.string.Close);
                actionBarView.setHeaderbarBackgroundColor(BinderAppManager.getColor2(R.color.search_action_bar_bg));
                actionBarView.setTitleTextColor(Color.WHITE);
                actionBarView.setRightButtonTextColor(Color.WHITE);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean isIncludeSearchButton) {
        return getActionBarStyler(isIncludeSearchButton);
    }

    @Override
    public void close() {
        // The keyboard is hidden before finishing so it does not stay up over the next screen; an
        // activity must be attached.
        Activity activity = getActivity();
        UiUtils.hideKeyboard(activity);
        activity.finish();
    }

    @Override
    public void onIndicatorClick(DecoratedFeed decoratedFeed) {
        selectObject(decoratedFeed);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            close();
        } else if (id == R.id.btn_left_image) {
            // the back arrow that the bar's reset shows
            close();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the Remove entry built by contextMenuListener is handled; the menu info position
        // indexes the list view, whose item is the DecoratedFeed to remove.
        if (item.getGroupId() == 10 && item.getItemId() == 100) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            DecoratedFeed object = (DecoratedFeed) getListView().getItemAtPosition(menuInfo.position);
            selectObject(object);
        }

        // The result of super is returned even after handling Remove.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created even when there are no arguments, because onViewCreated uses
        // it; setEntity is called only for the two VO types, otherwise nothing is loaded.
        this.presenter = new FavoritePresenterImpl();
        Bundle args = getArguments();
        if (args != null) {
            Object argObject = Parcels.unwrap(args.getParcelable("entity"));
            if (argObject instanceof UserObjectVO) {
                this.presenter.setEntity(((UserObjectVO) argObject).toUserObject());
            } else if (argObject instanceof BinderObjectVO) {
                Board binder = ((BinderObjectVO) argObject).toBinderObject();
                this.presenter.setEntity(binder);
            }

            // Fetched by name from the shared ActionListenerManager and cast to the concrete
            // controller.
            this.favoritesController = (MyFavoritesControllerImpl) ActionListenerManager.getInstance().getObject(null, "MyFavoritesController");

            com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl globalSearchController = (com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.presenter != null) {
            // After cleanup the field is nulled, so later taps and removals that check for null
            // skip the presenter.
            this.presenter.cleanup();
            this.presenter = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        DecoratedFeed decoratedFeed = (DecoratedFeed) adapter.getItem(position);
        Feed feed = decoratedFeed.getFeed();

        getParentFragment();

        EventListener<Long> messageHistoryBeyondPermissionEventListener = null;
        ActionListener<FeedData> openFeedActionListener = null;
        if (favoritesController != null) {
            messageHistoryBeyondPermissionEventListener = favoritesController.getMessageHistoryBeyondPermissionEventListener();
            openFeedActionListener = favoritesController.getOpenFeedActionListener();
        }

        // When the history limit check returns true, the tap ends here and no feed is opened.
        if (UsageLimitUtils.checkFeedHistoryLimit(feed, messageHistoryBeyondPermissionEventListener)) {
            return;
        }

        // A host-supplied listener takes priority; its FeedData carries a null chat when no
        // UserBinder is known for the feed's board.
        if (openFeedActionListener != null) {
            ChatImpl chat = null;
            UserBinder userBinder = UserBinderUtils.getUserBinder(feed.getBoardId());
            if (userBinder != null) {
                chat = new ChatImpl(userBinder);
            }
            openFeedActionListener.onAction(view, new FeedData(chat, feed.getId()));
        } else if (getActivity() instanceof BaseActivity) {
            if (presenter != null) {
                presenter.openFeed(feed);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setEmptyView(view.findViewById(R.id.empty));
        // The cast needs the presenter to implement ItemLabeler, which FavoritePresenterImpl does.
        adapter = new PinnedItemAdapter(getActivity(), 1, this, (PinnedItemAdapter.ItemLabeler) presenter);
        getListView().setAdapter(adapter);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        getListView().setOnItemClickListener(this);
        // The empty view starts hidden so it does not appear while the first load is in progress;
        // setListItems decides its visibility afterwards.
        getListView().getEmptyView().setVisibility(View.GONE);
        // Attaching comes last because the presenter's load callback calls setListItems, which
        // needs the adapter set up above.
        this.presenter.attachView(this);
    }

    /**
     * In-app navigation of the user-wide list: the feed's conversation opens at the feed.
     */
    @Override
    public void openFeed(Feed feed) {
        UserBinder userBinder = UserBinderUtils.getUserBinder(feed.getBoardId());
        // If no UserBinder is known for the feed's board, the tap does nothing.
        if (userBinder != null) {
            startActivity(OpenChat.ChatActivity.getFeedIntent(getActivity(), userBinder,
                    String.valueOf(feed.getFeedSequence())));
        }
    }

    @Override
    public void setListItems(List<Feed> list) {
        // A result arriving while the fragment is not added is dropped.
        if (!isAdded()) {
            return;
        }
        // Change notification is switched off for addAll, so the list is refreshed by the single
        // sortAndRefresh call.
        adapter.setNotifyOnChange(false);
        adapter.addAll(DecoratedFeed.ofAll(list));
        adapter.sortAndRefresh();
        // The empty view shows only for a null or empty list; with three feeds it stays GONE, with
        // none it becomes VISIBLE.
        getListView().getEmptyView().setVisibility(list != null && !list.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
