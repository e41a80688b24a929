/*
 * Lists invite and removal requests for a conversation and lets the user approve or deny them, one
 * at a time or all at once. onCreate builds a MemberRequestsPresenterImpl, unwraps the
 * UserBinderVO argument to initialize it, and reads the conversation title from the presenter's
 * board. onViewCreated creates the adapter before attaching the view, because the presenter's
 * first load arrives through setListItems, which drops items while the adapter is null. The
 * presenter pushes items in through setListItems, addItems and refreshItems. Row buttons and the
 * popup menu send choices back through approveRequest, denyRequest, approveAll and denyAll. Each
 * row's text and buttons depend on the feed's type and status.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingButton;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MemberRequestsFragment extends BasePresenterFragment<MemberRequestsPresenter>
        implements MemberRequestsView, ActionBarProvider, View.OnClickListener {

    /**
     * Null until onViewCreated; every method here that touches it checks for null first.
     */
    private MemberRequestsAdapter adapter;
    private ListView listView;
    /**
     * Set once in onCreate and never null afterwards, because a null title is replaced with an
     * empty string; it fills the conversation slot in the text of every row.
     */
    private String conversationTitle;

    /**
     * Hands a single request to the presenter; a click that arrives while no presenter is set is
     * dropped.
     */
    private void approveRequest(Feed requestFeed) {
        if (null != presenter) {
            presenter.approveInviteRequest(requestFeed);
        }
    }

    /**
     * Same as approveRequest, but the request goes to denyInviteRequest.
     */
    private void denyRequest(Feed requestFeed) {
        if (null != presenter) {
            presenter.denyInviteRequest(requestFeed);
        }
    }

    /**
     * Collects every row still at status 10 and sends them to the presenter as one list. For
     * example, rows with statuses 10, 20 and 10 send two feeds. With no adapter, or with no
     * pending rows, the presenter still receives an empty list.
     */
    private void approveAll() {
        List<Feed> feedList = new ArrayList<>();
        if (null != adapter) {
            // The count is read once before the loop; the adapter is not changed inside it.
            for (int index = 0, count = adapter.getCount(); index < count; index++) {
                Feed feed = adapter.getItem(index);
                // status 10: pending approval
                if (null != feed && feed.getStatus() == 10) {
                    feedList.add(feed);
                }
            }
        }

        if (null != presenter) {
            presenter.approveAllRequests(feedList);
        }
    }

    /**
     * Same scan as approveAll, but the pending rows go to denyAllRequests.
     */
    private void denyAll() {
        List<Feed> feedList = new ArrayList<>();
        if (null != adapter) {
            for (int index = 0, count = adapter.getCount(); index < count; index++) {
                Feed feed = adapter.getItem(index);
                // status 10: pending approval
                if (null != feed && feed.getStatus() == 10) {
                    feedList.add(feed);
                }
            }
        }

        if (null != presenter) {
            presenter.denyAllRequests(feedList);
        }
    }

    /**
     * The listener's switch matches the item ids added below: id 0 runs approveAll and id 1 runs
     * denyAll.
     */
    private void showMoreMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        approveAll();
                        break;
                    case 1:
                        denyAll();
                        break;
                }
                // Returns false, so the click is reported as not consumed even after an action has
                // run.
                return false;
            }
        });
        popupMenu.getMenu().add(0, 0, 0, R.string.FR_Approve_All);
        popupMenu.getMenu().add(0, 1, 0, R.string.FR_Deny_All);
        popupMenu.show();
    }

    /**
     * newView inflates a row and stores a view holder in its tag. bindView reads that holder back
     * and rebinds it to the feed at the given position.
     */
    private class MemberRequestsAdapter extends ThreadSafeListAdapter<Feed> {

        public MemberRequestsAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int layoutId) {
            MemberRequestViewHolder holder = new MemberRequestViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.item_member_requests, null);
            holder.contentView = (TextView) view.findViewById(R.id.tv_content);
            holder.approveButton = (BrandingButton) view.findViewById(R.id.btn_approve);
            holder.denyButton = (Button) view.findViewById(R.id.btn_deny);

            // bindView casts this tag back to MemberRequestViewHolder, so every row must come from
            // newView.
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            Feed feed = super.getItem(position);
            MemberRequestViewHolder holder = (MemberRequestViewHolder) view.getTag();
            holder.bind(feed);
        }

        /**
         * Holds a row's widgets and also acts as the click listener for its two buttons. The
         * clicked feed travels in the button's tag, not in the holder.
         */
        private class MemberRequestViewHolder implements View.OnClickListener {
            TextView contentView;
            BrandingButton approveButton;
            Button denyButton;

            /**
             * Builds the row text from four inputs: the feed description, the invited names, the
             * delegate's team or actor name, and the conversation title. It then picks a string
             * and the button visibility by type and status. Pending rows show both buttons and tag
             * them with the feed; approved and rejected rows hide the buttons. Any other type or
             * status leaves the widgets as they were before this call.
             */
            void bind(Feed feed) {
                // A null feed leaves the row exactly as it was.
                if (null == feed) {
                    return;
                }

                String memberNames = FeedItemUtil.getFeedDescription(feed);
                // The invited names are joined with a comma and a space; for example, ["A", "B"]
                // becomes "A, B".
                String invitedNames = StringUtils.join(FeedItemUtil.getInvitedNames(feed), ", ");
                String memberName = "";
                Member delegate = feed.getDelegate2();
                if (null != delegate) {
                    memberName = ContactNameUtils.getTeamOrActorName(delegate);
                }

                // StringUtils.isEmpty is true for both null and "", so the delegate name used as a
                // format argument is never null.
                if (StringUtils.isEmpty(memberName)) {
                    memberName = "";
                }

                switch (feed.getType()) {
                    // member invited
                    case 1100: {
                        switch (feed.getStatus()) {
                            // pending approval
                            case 10: {
                                // The pending text takes three arguments; the approved and
                                // rejected texts add the delegate's name as a fourth.
                                String content = BinderAppManager.getFormattedString(
                                        R.string.FR_invite_approve_request,
                                        memberNames,
                                        invitedNames,
                                        conversationTitle
                                );

                                contentView.setText(content);
                                approveButton.setVisibility(View.VISIBLE);
                                // The feed goes into the button's tag so onClick can pass it to
                                // approveRequest without looking up the row position.
                                approveButton.setTag(feed);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feed);
                                denyButton.setOnClickListener(this);
                                break;
                            }

                            // approved
                            case 20:
                                contentView.setText(BinderAppManager.getFormattedString(
                                        R.string.FR_invite_approved,
                                        memberNames,
                                        invitedNames,
                                        conversationTitle,
                                        memberName
                                ));
                                // Resolved requests hide both buttons, so tags left from an
                                // earlier pending bind cannot be clicked.
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            // rejected
                            case 30:
                                contentView.setText(BinderAppManager.getFormattedString(
                                        R.string.FR_invite_rejected,
                                        memberNames,
                                        invitedNames,
                                        conversationTitle,
                                        memberName
                                ));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                        break;

                    }
                    // member removed
                    case 1110: {
                        switch (feed.getStatus()) {
                            // pending approval
                            case 10: {
                                // Same layout as the invite branch; only the string resources
                                // differ.
                                String content = BinderAppManager.getFormattedString(
                                        R.string.FR_Msg_remove_approval,
                                        memberNames,
                                        invitedNames,
                                        conversationTitle
                                );
                                contentView.setText(content);
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feed);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feed);
                                denyButton.setOnClickListener(this);
                                break;
                            }

                            // approved
                            case 20:
                                contentView.setText(BinderAppManager.getFormattedString(
                                        R.string.FR_remove_approved,
                                        memberNames,
                                        invitedNames,
                                        conversationTitle,
                                        memberName
                                ));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            // rejected
                            case 30:
                                contentView.setText(BinderAppManager.getFormattedString(
                                        R.string.FR_remove_rejected,
                                        memberNames,
                                        invitedNames,
                                        conversationTitle,
                                        memberName
                                ));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                }
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_approve) {
                    approveRequest((Feed) v.getTag());
                } else if (id == R.id.btn_deny) {
                    denyRequest((Feed) v.getTag());
                }
            }

        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean inSelectMode) {
        return new ActionBarConfig() {
            @Override
            public void apply(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.FR_Member_Requests);
                actionBarView.setLeftButtonText(R.string.Back);
                actionBarView.setRightButtonImage(R.drawable.button_more);
            }

            // Delegates to apply, so both entry points set the same title and buttons.
            public void configure(ActionBarView actionBarView) {
                apply(actionBarView);
            }
        };
    }

    @Override
    public void refreshItems(List<Feed> items) {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void close() {
        UiUtils.closeActivity(getActivity());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            close();
        } else if (id == R.id.btn_right_image) {
            showMoreMenu(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before any view exists. Without a UserBinderVO argument,
        // initialize is skipped, which leaves the presenter without an interactor and makes
        // getBoard return null.
        presenter = new MemberRequestsPresenterImpl();
        UserBinderVO userBinderVO = null;
        if (getArguments() != null) {
            userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        }
        if (null != userBinderVO) {
            presenter.initialize(userBinderVO);
        }

        // Read after initialize, because getBoard returns a board only once initialize has run.
        conversationTitle = ConversationUtils.getConversationTitle(presenter.getBoard());
        if (null == conversationTitle) {
            conversationTitle = "";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member_requests, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks up android.R.id.list, so the layout must declare a ListView with that id.
        listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new MemberRequestsAdapter(getContext());
        listView.setAdapter(adapter);

        // Attaching comes last: attachView requests the current requests and delivers them through
        // setListItems, which needs the adapter set above.
        presenter.attachView(this);
    }

    @Override
    public void addItems(List<Feed> items) {
        if (null != adapter) {
            adapter.addAll(items);
        }
    }

    @Override
    public void setListItems(List<Feed> items) {
        if (null != adapter && items != null) {
            adapter.setNotifyOnChange(false);
            for (Feed feed : items) {
                // only pending approval requests are listed
                if (feed.getStatus() == 10) {
                    adapter.add2(feed);
                }
            }
        }
    }
}
