/*
 * Shows the mentions of a user or a board as an expandable list, with one group per day and one
 * child per mention. onCreate reads the "entity" argument, creates a MentionsPresenter, gives it
 * the user or board, and looks up two controllers by name. onViewCreated then builds the adapter
 * and attaches the presenter, which loads the data and calls back into showMentions. Tapping a
 * mention is checked against a history limit and then goes to a controller listener, or falls back
 * to closing the activity and posting an event. The presenter is detached in onDestroyView and
 * cleaned up in onDestroy.
 */
package com.belrazo.binder.favorites;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MentionsFragment extends BaseFragment2 implements View.OnClickListener, ExpandableListView.OnChildClickListener, MentionsView, ActionBarProvider {
    /**
     * Created in every onCreate, so it is never null once the fragment exists; the null checks
     * guard calls made before that.
     */
    protected IMentionsPresenter presenter;
    /**
     * Null until onViewCreated, which is why showMentions checks it before passing data on.
     */
    protected MentionedMeAdapter adapter;
    /**
     * True when the argument was a user and false when it was a board; only the fallback path of a
     * tap reads it.
     */
    private boolean mentionedMe;
    /**
     * Null when there were no arguments or when nothing is registered under "MentionsController";
     * onChildClick then uses its fallback path.
     */
    protected MentionsControllerImpl mentionsController;

    /**
     * getActivity() must not be null here, so this is only safe while the fragment is attached;
     * prepareToFinish runs before finish.
     */
    private void closeActivity() {
        Activity activity = getActivity();
        UiUtils.prepareToFinish(activity);
        activity.finish();
    }

    /**
     * For the mentions of a user (mentionedMe true) a tap on the fallback path does nothing at
     * all.
     */
    private void postEntityEvent(Feed feed) {
        if(!mentionedMe) {
            this.closeActivity();
            ActionPayload send = new ActionPayload(feed, 128);
            EventBus.getDefault().post(send);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean oldConfig) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Mentions);
                actionBarView.hideLeftButton();
                actionBarView.setRightButtonText(R.string.Close);
                actionBarView.setHeaderbarBackgroundColor(BinderAppManager.getColor(R.color.search_action_bar_bg));
                // -1 is the ARGB int for opaque white, the same value used for the button text
                // below.
                actionBarView.setTitleTextColor(-1);
                actionBarView.setRightButtonTextColor(-1);
            }
        };
    }

    @Override
    public void showMentions(Map<Date, List<DecoratedFeed>> feedsByDate, List<Date> dates) {
        if(adapter != null) {
            adapter.setData(feedsByDate, dates);
        }
        getListView().getEmptyView().setVisibility(feedsByDate != null && !feedsByDate.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
        Feed feed = ((DecoratedFeed) adapter.getChild(groupPosition, childPosition)).getFeed();
        EventListener<Long> listener = null;
        ActionListener<FeedData> actionListener = null;
        getParentFragment();
        if(mentionsController != null) {
            listener = mentionsController.getMessageHistoryBeyondPermissionEventListener();
            actionListener = mentionsController.getOpenFeedActionListener();
        }
        // The controller's listener, which may be null, goes to the limit check; a true result
        // stops the feed from being opened.
        if(UsageLimitUtils.checkFeedHistoryLimit(feed, listener)) {
            return false;
        } else {
            if(actionListener != null) {
                UserBinder binder = UserBinderUtils.getUserBinder(feed.getBoardId());
                // The chat is null when no local UserBinder matches the feed's board id; the feed
                // id is always passed.
                actionListener.onAction(view, new FeedData(binder != null ? new ChatImpl(binder) : null, feed.getId()));
                return true;
            } else {
                // The fallback event is only posted when the host is a BaseActivity; otherwise the
                // click is still reported as handled.
                if((getActivity() instanceof BaseActivity)) {
                    this.postEntityEvent(feed);
                }
                return true;
            }
        }
    }

    @Override
    public void onClick(View button) {
        if(button.getId() == R.id.btn_right_text) {
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getGroupId() == 10 && item.getItemId() == 100) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
            // The packed position holds both indices; for example, a long press on the third
            // mention of the first day gives group 0 and child 2.
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            if(this.adapter != null) {
                Object object = this.adapter.getChild(groupPosition, childPosition);
                if(object instanceof DecoratedFeed) {
                    DecoratedFeed vo = (DecoratedFeed) object;
                    this.adapter.removeItem(vo);
                    this.adapter.notifyDataSetChanged();
                    vo.getFeed();
                }
            }
        }
        // Called for every item, so menu items from elsewhere still reach the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.presenter = new MentionsPresenter();
        Bundle bundle1 = super.getArguments();
        if(bundle1 != null) {
            // The argument is wrapped with Parceler; any value that is neither a user nor a board
            // leaves the presenter without an interactor.
            Object obj = Parcels.unwrap(bundle1.getParcelable("entity"));
            if(obj instanceof UserObjectVO) {
                mentionedMe = true;
                presenter.setBinder(((UserObjectVO) obj).toUserObject());
            } else if(obj instanceof BinderObjectVO) {
                mentionedMe = false;
                Board binderObject = ((BinderObjectVO)obj).toBinderObject();
                presenter.setBinder(binderObject);
            }
            mentionsController = (MentionsControllerImpl)ActionListenerManager.getInstance().getObject(null, "MentionsController");
            GlobalSearchControllerImpl globalSearchController = (GlobalSearchControllerImpl)ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_mentioned_me_list, container, false);
        if(getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(getContext())) {
            rootView.setBackgroundColor(getResources().getColor(R.color.gray_dark));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if(presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if(this.presenter != null) {
            this.presenter.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().setEmptyView(view.findViewById(R.id.empty));
        adapter = new MentionedMeAdapter();
        ((ExpandableListView)getListView()).setAdapter(adapter);
        ((ExpandableListView)getListView()).setGroupIndicator(null);
        ((ExpandableListView)getListView()).setOnChildClickListener(this);
        // A long press on a mention (not on a date) offers Remove, item 100 of group 10 as
        // onContextItemSelected expects.
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                long position = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
                // Long presses on date groups add no menu items.
                if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    menu.add(10, 100, 0, getString(R.string.Remove));
                }
            }
        });
        // Consume group clicks so the date groups cannot be collapsed
        ((ExpandableListView)getListView()).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
                return true;
            }
        });
        // Hidden while the first load runs; showMentions decides later whether to show it.
        getListView().getEmptyView().setVisibility(View.GONE);
        if(presenter != null) {
            presenter.attach(this);
        }
    }
}
