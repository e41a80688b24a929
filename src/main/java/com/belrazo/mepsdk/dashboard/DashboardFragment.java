/*
 * Builds the main dashboard screen as the view half of a presenter pair. The presenter is created
 * in onCreate, attached once onViewCreated has bound every view, and then pushes data through the
 * DashboardView methods into separate sections: greeting header, team members, projects, ongoing
 * and upcoming meets, quick links, general feed, channel and service-request layouts, and the
 * transaction summary. Clicks from views, adapters and layouts come back to this fragment, which
 * either calls the presenter or starts another screen. Ongoing meets are kept in a field shared by
 * the meet banner, its pulse animation and the meeting picker. Snackbars are built lazily on first
 * use. The presenter timer runs between onResume and onPause, and presence callbacks are
 * registered in onViewCreated and removed in onDestroyView.
 */
package com.belrazo.mepsdk.dashboard;

import app.annotation.element.AnnotationElement;
import app.annotation.element.ImageElement;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.Observable;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.attach.SRLayout;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.mepsdk.util.PoweredByLogo;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.List;

/**
 * Acts as the dashboard view contract and also as the click listener for its own views, the meet
 * adapter, the quick link layout and the general feed layout, so each of those reports back into
 * this one object.
 */
public class DashboardFragment extends BasePresenterFragment<DashboardContract> implements View.OnClickListener, DashboardView, MeetAdapter.MeetListener, QuickLinkAdapter.QuickLinkActionListener, GeneralFeedAdapter.GeneralFeedListener {

    public static final String TAG = DashboardFragment.class.getSimpleName();
    private TextView userNameView;

    private LinearLayout itemContainer;
    private NestedScrollView scrollView;

    private ConstraintLayout welcomeTeamLayout;
    private RecyclerView teamMembersRecycler;
    private TeamMembersAdapter teamMembersAdapter;
    private ACDLayout acdLayout;

    private SRLayout srLayout;

    /**
     * Height of the header view last passed to heightListener. Because it starts at 0, the first
     * non-zero layout height is always reported.
     */
    private int lastHeight = 0;
    /**
     * Created on the first showNetworkError call and reused afterwards, so dismissNetworkError
     * does nothing before then.
     */
    private Snackbar networkErrorSnackbar;
    private Snackbar processSnackbar;
    /**
     * Belongs to the custom view inside networkErrorSnackbar and stays null until that snackbar is
     * first built.
     */
    private ProgressBar networkProgressBar;
    private YourFeedLayout yourFeedLayout;
    private QuickLinkLayout quickLinkLayout;

    private View introCard;
    private TextView introCardSubtitle;

    private RecyclerView projectsRecycler;
    private ProjectsAdapter projectsAdapter;
    private View projectMoreLayout;
    private TextView projectMoreCount;
    private ExUnreadBadgeTextView projectUnreadBadge;
    private TextView yourProjectTitle;

    private View relationMoreLayout;
    private TextView relationMoreCount;
    private ExUnreadBadgeTextView relationUnreadBadge;
    private TextView yourTeamTitle;
    private View guideline1;
    private View space1;

    private ConstraintLayout meetLayout;
    private TextView meetCount;
    private TextView meetInfo;

    private ImageView callIcon;
    private ImageView callBackground;

    private View upcomingMeetLayout;
    private TextView upcomingMeetTitle;

    private View emptyMeetsView;
    private EmptyRecyclerView meetsRecyclerView;
    private MeetAdapter meetsAdapter;
    /**
     * Latest list from showOngoingMeets, read by the meet banner click and by the picker. It stays
     * null until the first call.
     */
    private List<UserBinder> meetings;
    /**
     * Picker dialog currently built. It is kept so an open picker can be dismissed and rebuilt
     * when the ongoing meets change.
     */
    private AlertDialog meetingPicker;
    /**
     * Position in meetings chosen in the picker. It is set back to 0 each time the picker is
     * built, matching the item checked by default.
     */
    private int selectedMeetingIndex = 0;
    /**
     * Built once and restarted for the banner's pulse. pulseCancelled tells its end listener
     * whether to loop again.
     */
    private AnimatorSet pulseAnimator;
    private boolean pulseCancelled;

    private LinearLayout actionItemsLayout;
    private TextView actionItemsTitle;
    private TextView welcomeText;

    private HeightListener heightListener;

    /**
     * Registered on the header view only when a header drawable exists. Every global layout pass
     * then checks whether the header height changed.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            notifyHeightChanged();
        }
    };

    /**
     * Set in onCreate. It stays false on tablets and when the header drawable resource is absent,
     * and in those cases the header gets a solid color instead.
     */
    private boolean hasHeaderDrawable = false;
    private View headView2;
    private View headLayout1;

    private ImageView poweredByBelrazo;

    private ImageView processErrorIcon;
    private TextView tryAgainView;
    private TextView processInfo;
    private ProgressLineView processLineView;

    /**
     * Any change to the global online or status observables refreshes the team member rows, which
     * show presence. The callback is added in onViewCreated and removed in onDestroyView.
     */
    private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int fieldId) {
            if (observable == MepClientInternal.getOnlineState() || observable == MepClientInternal.getStatusState()) {
                teamMembersAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Every message it receives dismisses the process snackbar. updateProcessCounts posts what 0
     * with a 5000 ms delay after a failure, and the try-again click removes pending what 0
     * messages. The no-argument Handler binds to the looper of the thread that creates the
     * fragment.
     */
    Handler processHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProcessSnackbar();
        }
    };

    /**
     * Reorders the feed layout and quick link layout inside itemContainer according to which has
     * content. With both, they go right after the upcoming meet section, feed first. With only
     * one, it goes right after the welcome/team section. With neither, both stay where they are.
     */
    private void arrangeFeedViews() {
        boolean hasLinks = quickLinkLayout != null ? quickLinkLayout.hasLinks() : false;
        boolean hasItems = yourFeedLayout != null ? yourFeedLayout.hasItems() : false;

        if (hasLinks && hasItems) {
            itemContainer.removeView(yourFeedLayout);
            itemContainer.removeView(quickLinkLayout);

            // Scans backward from the last child for the upcoming meet section. If it is not
            // found, the loop ends with index at -1.
            int index = itemContainer.getChildCount() - 1;
            for (; index >= 0; index--) {
                View child = itemContainer.getChildAt(index);
                if (child.equals(upcomingMeetLayout)) {
                    break;
                }
            }
            // Both views are added back only when the match is not at position 0. Example: after
            // the removal the children are [welcome, upcoming, actions], so index is 1, the feed
            // is added at 2 and the quick links at 3.
            if (index != 0) {
                itemContainer.addView(yourFeedLayout, index + 1);
                itemContainer.addView(quickLinkLayout, index + 2);
            }
        } else if (hasLinks) {
            itemContainer.removeView(yourFeedLayout);
            itemContainer.removeView(quickLinkLayout);

            // Scans forward for the welcome/team layout. Example: with children [welcome,
            // upcoming, ...] the scan stops at 0, so the quick links are inserted at 1, directly
            // after it.
            int index = 0;
            for (; index < itemContainer.getChildCount(); index++) {
                View child = itemContainer.getChildAt(index);
                if (child.equals(welcomeTeamLayout)) {
                    break;
                }
            }
            itemContainer.addView(quickLinkLayout, index + 1);
        } else if (hasItems) {
            itemContainer.removeView(yourFeedLayout);
            itemContainer.removeView(quickLinkLayout);

            int index = 0;
            for (; index < itemContainer.getChildCount(); index++) {
                View child = itemContainer.getChildAt(index);
                if (child.equals(welcomeTeamLayout)) {
                    break;
                }
            }
            itemContainer.addView(yourFeedLayout, index + 1);
        }

    }

    /**
     * Does nothing before the banner was ever created.
     */
    private void dismissNetworkError() {
        if (networkErrorSnackbar != null) {
            networkErrorSnackbar.dismiss();
        }
    }

    private void dismissProcessSnackbar() {
        if (processSnackbar != null) {
            processSnackbar.dismiss();
        }
    }

    /**
     * Refuses to start the audio call while the device is in a system phone call, showing a
     * microphone alert instead. Otherwise it hands the meet to the presenter's audio call path.
     */
    private void startCall(final UserBinder meet) {
        if (AppUtils.isInCall(BinderAppManager.getAppContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(
                    BinderAppManager.getAppContext(), BinderAppManager.getString(R.string.Unable_to_access_microphone), null);
            return;
        }
        presenter.joinAudioCall(meet);
    }

    /**
     * If a live meet is already running, the same session restores its floating window and any
     * other meet shows an error. With no live meet, UC meets go through startCall and all others
     * through presenter.joinMeet, which is skipped when there is no presenter.
     */
    private void joinMeet(final UserBinder meet) {
        if (LiveMeetManager.isInMeet()) {
            if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                FloatingMeetController.getInstance().restore();
            } else {
                MeetRecurrenceUtil.showMeetError(true);
            }
        } else {
            if (meet.isUCMeet()) {
                startCall(meet);
            } else {
                if (presenter != null) {
                    presenter.joinMeet(meet);
                }
            }
        }
    }

    /**
     * Each flag is stored only when true. shouldShowIntroCard and shouldShowWelcomeMessage read a
     * missing key as false, so both flags false gives an empty arguments bundle.
     */
    public static DashboardFragment newInstance(boolean showIntroCard, boolean introWelcomeMsg) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        if (showIntroCard) {
            args.putBoolean("show_intro_card", true);
        }
        if (introWelcomeMsg) {
            args.putBoolean("show_welcome_msg", true);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on every global layout of the header but forwards only real changes. Example: heights
     * 0, 240, 240 in turn call the listener once, with 240.
     */
    private void notifyHeightChanged() {
        int height = headView2.getHeight();
        if (lastHeight != height) {
            lastHeight = height;
            if (heightListener != null) {
                heightListener.onHeightChanged(height);
            }
        }
    }

    /**
     * Returns false when the fragment has no arguments.
     */
    private boolean shouldShowIntroCard() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("show_intro_card", false);
    }

    /**
     * The first call builds an indefinite snackbar on mRootView, hides its first child, clears its
     * background and padding, and inserts the inflated network error layout at position 0. Later
     * calls reuse it. withAnimation only toggles the progress bar inside that layout.
     */
    private void showNetworkError(boolean withAnimation) {
        if (networkErrorSnackbar == null) {
            networkErrorSnackbar = Snackbar.make(this.mRootView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snakbarView = (Snackbar.SnackbarLayout) networkErrorSnackbar.getView();
            View textView = snakbarView.getChildAt(0);
            textView.setVisibility(View.GONE);
            snakbarView.setBackground(null);
            View snackview = LayoutInflater.from(getActivity()).inflate(R.layout.item_dashboard_network_error, null);
            networkProgressBar = (ProgressBar) snackview.findViewById(R.id.progressBar);
            snakbarView.setPadding(0, 0, 0, 0);
            snakbarView.addView(snackview, 0);
        }

        // show is called only while the banner is not already shown, so repeated status updates
        // keep the same visible banner.
        if (!networkErrorSnackbar.isShown()) {
            networkErrorSnackbar.show();
        }

        if (networkProgressBar != null) {
            networkProgressBar.setVisibility(withAnimation ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lists the names of the ongoing meets in a single-choice dialog, one row per meet in list
     * order. Join passes the chosen meet to a join listener registered on the SDK client delegate,
     * wrapped as a MeetImpl. With no such listener it requests permissions through
     * mPermissionHelper and joins in the permission callback. Without a permission helper, Join
     * only dismisses the dialog. An empty or null list shows nothing.
     */
    private void showMeetingPicker() {
        if (meetings == null || meetings.isEmpty()) {
            return;
        }

        final String[] items = new String[meetings.size()];
        for (int i = 0; i < meetings.size(); i++) {
            items[i] = meetings.get(i).getName();
        }
        // Reset so pressing Join without touching a row picks item 0, the row checked by default.
        selectedMeetingIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.Select_Meeting));
        builder.setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selectedMeetingIndex = whichButton;
                    }
                });
        builder.setPositiveButton(getString(R.string.Join), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // meetingPicker already refers to this dialog here, because the field is assigned
                // before show and clicks arrive only after that.
                meetingPicker.dismiss();

                // meetings and selectedMeetingIndex are read at click time, not captured when the
                // dialog was built.
                final UserBinder meet = meetings.get(selectedMeetingIndex);

                MEPClientDelegate sdkDelegate = (MEPClientDelegate) MEPClient.getClientDelegate();
                ActionListener<Meet> listener = sdkDelegate.getJoinMeetListener();
                if (listener != null) {
                    //notify callback
                    Log.i(TAG, "Click join button: notify callback");
                    listener.onAction(null, new MeetImpl(meet));
                } else {
                    // check permission and join meet
                    if (mPermissionHelper != null) {
                        // The callback does not look at the request code it gets back. It joins
                        // the captured meet and then resets the picker index.
                        mPermissionHelper.request(getActivity(), 20190, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionResult(int requestCode) {
                                joinMeet(meet);
                                selectedMeetingIndex = 0; //reset
                            }
                        });
                    }
                }
            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                meetingPicker.dismiss();
            }
        });

        // Dismisses an open older picker before the field is replaced, so the old dialog does not
        // stay on screen.
        if (meetingPicker != null && meetingPicker.isShowing()) {
            meetingPicker.dismiss();
        }
        meetingPicker = builder.create();
        meetingPicker.show();
    }

    /**
     * Builds the process snackbar once, in the same way as the network one. It also binds the
     * error icon, the try-again text (whose clicks go to onClick), the info text and the progress
     * line. Those four fields stay null until this runs, which is why updateProcessCounts calls it
     * before touching them.
     */
    private void showProcessSnackbar() {
        if (processSnackbar == null) {
            processSnackbar = Snackbar.make(this.mRootView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snakbarView = (Snackbar.SnackbarLayout) processSnackbar.getView();
            View textView = snakbarView.getChildAt(0);
            textView.setVisibility(View.GONE);
            snakbarView.setBackground(null);
            View snackview = LayoutInflater.from(getActivity()).inflate(R.layout.item_dashboard_transaction_process, null);
            snakbarView.setPadding(0, 0, 0, 0);
            snakbarView.addView(snackview, 0);
            processErrorIcon = (ImageView) snackview.findViewById(R.id.iv_error);
            tryAgainView = (TextView) snackview.findViewById(R.id.tv_try_again);
            tryAgainView.setOnClickListener(this);
            processInfo = (TextView) snackview.findViewById(R.id.tv_process_info);
            processLineView = (ProgressLineView) snackview.findViewById(R.id.progressLineView);
        }

        if (!processSnackbar.isShown()) {
            processSnackbar.show();
        }
    }

    /**
     * Returns false when the fragment has no arguments, which hides the greeting and header.
     */
    private boolean shouldShowWelcomeMessage() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("show_welcome_msg", false);
    }

    /**
     * One pulse scales the call background from 1 to 1.55 in both axes while fading it from opaque
     * to clear over 1500 ms. The listener is attached only once, inside the null check, and
     * restarts the set on each natural end, which turns it into a loop.
     */
    private void startPulseAnimation() {
        if (pulseAnimator == null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(callBackground, "scaleX", 1.f, 1.55f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(callBackground, "scaleY", 1.f, 1.55f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(callBackground, "alpha", 1.f, 0.f);

            pulseAnimator = new AnimatorSet();
            pulseAnimator.play(scaleX).with(scaleY).with(alpha);
            pulseAnimator.setDuration(1500);

        // Cancelling an Animator fires onAnimationCancel before onAnimationEnd, so the flag set on
        // cancel stops the end handler from restarting the pulse.
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                pulseCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!pulseCancelled) {
                    // After the first loop the set keeps this 250 ms start delay, so every later
                    // start, including one from this method, waits 250 ms. From then on the cycle
                    // is 1500 + 250 = 1750 ms.
                    pulseAnimator.setStartDelay(250);
                    pulseAnimator.start();
                }
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        }
        // Clears any earlier cancel so the newly started pulse keeps looping.
        pulseCancelled = false;
        pulseAnimator.start();
    }

    private void stopPulseAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    /**
     * Fills the intro card subtitle from the team list, but only while the card is visible. An
     * empty list hides the card. One member gives one name and two members give both names. With
     * three or more, the text uses the first name plus the contact service's suggested user count
     * minus one. Example: 5 suggested users gives the first name and 4 others.
     */
    private void updateTeamAddedText(List<RelationItem> teamMembers) {

        if (introCard.getVisibility() != View.VISIBLE) {
            return;
        }

        if (teamMembers.isEmpty()) {
            introCard.setVisibility(View.GONE);
        } else {
            int size = teamMembers.size();
            String member1Name = ContactNameUtils.getDisplayName(teamMembers.get(0).getRelation());
            String text;
            if (size == 1) {
                text = getResources().getString(R.string.x_has_been_added_to_your_team, member1Name);
            } else if (size == 2) {
                String member2Name = ContactNameUtils.getDisplayName(teamMembers.get(1).getRelation());
                text = getResources().getString(R.string.x_and_x_have_been_added_to_your_team, member1Name, member2Name);
            } else {
                int contactCount = CoreSdk.getInstance().getContactService().getSuggestedUsers().size();
                text = getResources().getString(R.string.x_and_n_others_have_been_added_to_your_team, member1Name, contactCount - 1);
            }
            introCardSubtitle.setText(text);
        }
    }

    /**
     * The service request layout is shown only when the group enables service requests and the
     * caller asks for it to be visible.
     */
    @Override
    public void setHasScheduledMeets(boolean visible) {
        if (srLayout != null) {
            srLayout.setVisibility(CoreSdk.getInstance().getGroupManager().getGroup().isServiceRequestEnabled() && visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignored while the client is not linked. Status 1 removes the banner, 2 shows it without the
     * progress bar, 3 shows it with the progress bar, and any other value changes nothing.
     */
    @Override
    public void showConnectionStatus(int networkStatus) {
        if (!MEPClient.isLinked()) {
            return;
        }
        switch (networkStatus) {
            case 1:
                dismissNetworkError();
                break;
            case 2:
                showNetworkError(false);
                break;
            case 3:
                showNetworkError(true);
                break;
        }
    }

    @Override
    public void updateBinderItems(List<BinderItem> items) {
        acdLayout.updateChannels(items);
    }

    /**
     * Rearranges afterwards because an unread update can change whether the quick link layout
     * reports content.
     */
    @Override
    public void updateQuickLinkBoards(Collection<UserBinder> hotBinders) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateUnreadCounts(hotBinders);
            arrangeFeedViews();
        }
    }

    @Override
    public void updateUserMeets(Collection<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.onBindersChanged(binders);
        }
    }

    @Override
    public void updateBoards(Collection<UserBinder> binders) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateUnreadCounts(binders);
            arrangeFeedViews();
        }
    }

    /**
     * A null summary or null transaction list leaves the section as it is, and an empty list hides
     * it. Otherwise a fresh transaction layout replaces whatever the section held. The left column
     * shows proposal counts and the right column non-proposal counts. Both lists must be non-null
     * here.
     */
    @Override
    public void showDashboard(DashboardData transactionSummary) {
        if (transactionSummary != null && transactionSummary.allTransactions != null) {
            if (transactionSummary.allTransactions.size() <= 0) {
                actionItemsTitle.setVisibility(View.GONE);
                actionItemsLayout.setVisibility(View.GONE);
            } else {
                actionItemsTitle.setVisibility(View.VISIBLE);
                actionItemsLayout.setVisibility(View.VISIBLE);
                // Inflated on each call, so the views looked up below are local and are never
                // reused across calls.
                View transactionLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dashboard_action_item_transaction, null);
                actionItemsLayout.removeAllViews();
                actionItemsLayout.addView(transactionLayout);

                ImageView itemBg = (ImageView) transactionLayout.findViewById(R.id.iv_action_item);

                TextView pendingCountTxt = (TextView) transactionLayout.findViewById(R.id.tv_count_1);
                TextView completedCountTxt = (TextView) transactionLayout.findViewById(R.id.tv_count_2);

                TextView pendingTxt = (TextView) transactionLayout.findViewById(R.id.tv_item_1);
                TextView totalTxt = (TextView) transactionLayout.findViewById(R.id.tv_item_2);

                TextView pendingNewFlagTxt = (TextView) transactionLayout.findViewById(R.id.tv_info_1);
                TextView pendingNewFlagCountTxt = (TextView) transactionLayout.findViewById(R.id.tv_info_2);

                ExUnreadBadgeTextView pendingUnreadCountTxt = (ExUnreadBadgeTextView) transactionLayout.findViewById(R.id.tv_unread_count_1);
                ExUnreadBadgeTextView completedUnreadCountTxt = (ExUnreadBadgeTextView) transactionLayout.findViewById(R.id.tv_unread_count_2);

                TextView pendingNewFlagView = (TextView) transactionLayout.findViewById(R.id.tv_new_1);
                TextView pendingNewCountView = (TextView) transactionLayout.findViewById(R.id.tv_new_2);

                Drawable flowBgIcon = itemBg.getBackground();
                // LightingColorFilter multiplies each color channel by the multiplier's channel
                // and then adds the add color. The multiplier's color channels are 0, so every
                // pixel becomes the accent color. setAlpha(0x21) then draws it at 33 of 255, about
                // 13 percent opacity.
                LightingColorFilter colorFilter = new LightingColorFilter(0x33000000, ThemeManager.getInstance().getAccentColor());
                flowBgIcon.setColorFilter(colorFilter);
                flowBgIcon.setAlpha(0x21);

                int newOpened = transactionSummary.proposalPendingCount;
                if (newOpened > 0) {
                    String text = getString(R.string.New, newOpened);
                    pendingNewFlagView.setText(text);
                    pendingNewFlagView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE instead of GONE keeps the label's space in the layout when there
                    // is nothing new.
                    pendingNewFlagView.setVisibility(View.INVISIBLE);
                }

                int newClosed = transactionSummary.nonProposalPendingCount;
                if (newClosed > 0) {
                    String text = getString(R.string.New, newClosed);
                    pendingNewCountView.setText(text);
                    pendingNewCountView.setVisibility(View.VISIBLE);
                } else {
                    pendingNewCountView.setVisibility(View.INVISIBLE);
                }

                int unreadOpened = transactionSummary.proposalBadgeCount;
                pendingUnreadCountTxt.setUnreadCount(unreadOpened);

                int unreadClosed = transactionSummary.nonProposalBadgeCount;
                completedUnreadCountTxt.setUnreadCount(unreadClosed);

                pendingCountTxt.setText(String.valueOf(transactionSummary.proposals.size()));
                completedCountTxt.setText(String.valueOf(transactionSummary.nonProposals.size()));

                // The singular string is used only for exactly 1, so 0 and 2 or more both get the
                // plural.
                if (transactionSummary.proposals.size() == 1) {
                    pendingTxt.setText(getString(R.string.Transaction));
                } else {
                    pendingTxt.setText(getString(R.string.Transactions));
                }

                if (transactionSummary.nonProposals.size() == 1) {
                    totalTxt.setText(getString(R.string.Transaction));
                } else {
                    totalTxt.setText(getString(R.string.Transactions));
                }
                // A non-empty proposal list draws its count in the accent color with darker
                // labels. An empty one greys out the whole column.
                if (transactionSummary.proposals.size() > 0) {
                    pendingCountTxt.setTextColor(ThemeManager.getInstance().getAccentColor());
                    pendingTxt.setTextColor(getResources().getColor(R.color.mxGrey90));
                    pendingNewFlagTxt.setTextColor(getResources().getColor(R.color.mxGrey60));
                } else {
                    pendingCountTxt.setTextColor(getResources().getColor(R.color.mxGrey20));
                    pendingTxt.setTextColor(getResources().getColor(R.color.mxGrey40));
                    pendingNewFlagTxt.setTextColor(getResources().getColor(R.color.mxGrey40));
                }

                if (transactionSummary.nonProposals.size() > 0) {
                    completedCountTxt.setTextColor(getResources().getColor(R.color.mxGrey60));
                    totalTxt.setTextColor(getResources().getColor(R.color.mxGrey90));
                    pendingNewFlagCountTxt.setTextColor(getResources().getColor(R.color.mxGrey60));
                } else {
                    completedCountTxt.setTextColor(getResources().getColor(R.color.mxGrey20));
                    totalTxt.setTextColor(getResources().getColor(R.color.mxGrey40));
                    pendingNewFlagCountTxt.setTextColor(getResources().getColor(R.color.mxGrey40));
                }
            }
        }
    }

    @Override
    public void addBinderItems(List<BinderItem> binderItems) {
        acdLayout.addChannels(binderItems);
    }

    @Override
    public void showUserMeets(List<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.setSRBinders(binders);
        }
    }

    /**
     * wasMeetShown is read before any change so that only a hidden-to-shown or shown-to-hidden
     * switch plays an animation. One meet shows its name with a tap-to-join hint. Several show a
     * plural count with a tap-to-view hint. Any meet also scrolls to the top and starts the pulse.
     * The list must not be null.
     */
    @Override
    public void showOngoingMeets(List<UserBinder> meetings) {
        boolean wasMeetShown = meetLayout.isShown();

        this.meetings = meetings;
        int size = meetings.size();
        if (size > 0) {
            if (size == 1) {
                meetCount.setText(meetings.get(0).getName());
                meetInfo.setText(getString(R.string.Tap_To_Join));
            } else {
                meetCount.setText(getResources().getQuantityString(R.plurals.Meeting_Started, size, size));
                meetInfo.setText(getString(R.string.Tap_To_View));
            }

            scrollView.scrollTo(0, 0);
            startPulseAnimation();
            meetLayout.setVisibility(View.VISIBLE);

            if (!wasMeetShown) {
                // The grow animation overshoots: width scales 0 to 1.05 to 1, and height runs 0 to
                // 1.05 times 88 dp to 88 dp. Example: at 2 px per dp the target is 176 px and the
                // peak is (int) 184.8 = 184 px.
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(meetLayout, "scaleX", 0.f, 1.05f, 1.f);

                final float maxWidth = UiUtils.dpToPx(getActivity(), 88);
                ValueAnimator animator = ValueAnimator.ofInt(0, (int) (1.05 * maxWidth), (int) (maxWidth));
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int layoutHeight = (int) animation.getAnimatedValue();
                        ViewGroup.LayoutParams params = meetLayout.getLayoutParams();
                        params.height = layoutHeight;
                        meetLayout.requestLayout();
                    }
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(scaleX).with(animator);
                // An AnimatorSet duration overrides its children's durations, so the height
                // animator also runs 550 ms, not the 500 ms set on it.
                animatorSet.setDuration(550);
                animatorSet.start();
            }
        } else {
            stopPulseAnimation();
            if (wasMeetShown) {
                // The shrink collapses both axes to 0 over 550 ms and only then hides the layout.
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(meetLayout, "scaleX", 1.f, 0.f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(meetLayout, "scaleY", 1.f, 0.f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(scaleX).with(scaleY);
                animatorSet.setDuration(550);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        meetLayout.setVisibility(View.GONE);
                        // Restores full scale after hiding so the next appearance does not start
                        // collapsed.
                        meetLayout.setScaleX(1.f);
                        meetLayout.setScaleY(1.f);
                    }
                });
                animatorSet.start();
            } else {
                meetLayout.setVisibility(View.GONE);
            }
        }

        // An open picker is rebuilt from the new list so its rows and indexes match meetings.
        if (meetingPicker != null && meetingPicker.isShowing()) {
            showMeetingPicker();
        }
    }

    @Override
    public void removeQuickLinks(List<Feed> entities) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateItems(entities);
            arrangeFeedViews();
        }
    }

    @Override
    public void showQuickLinks(List<QuickLinkData> quickLinkData) {
        if (quickLinkLayout != null) {
            quickLinkLayout.setQuickLinksData(quickLinkData);
            arrangeFeedViews();
        }
    }

    /**
     * Reports arrive only when the header drawable exists, because only then is the layout
     * listener registered. Passing null stops reports.
     */
    public void setHeightListener(HeightListener listener) {
        this.heightListener = listener;
    }

    @Override
    public void removeGeneralFeeds(List<Feed> entities) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateItems(entities);
            arrangeFeedViews();
        }
    }

    @Override
    public void showMeetList(List<UserBinder> meets) {
        meetsAdapter.setMeets(meets);
    }

    @Override
    public void refreshView() {
        userNameView.setText(ContactNameUtils.getDisplayName(SessionManager.getInstance().getCurrentUser()));
    }

    /**
     * A null or empty list hides the title, the list and the more row. Otherwise fullSize controls
     * the more row: it is visible only when fullSize is above 0. Its plural text uses fullSize as
     * both quantity and argument, and unreadCount goes to the badge.
     */
    @Override
    public void showProjectMeets(List<UserBinder> projects, int fullSize, int unreadCount) {

        if (projects == null || projects.isEmpty()) {
            projectMoreLayout.setVisibility(View.GONE);
            projectsRecycler.setVisibility(View.GONE);
            yourProjectTitle.setVisibility(View.GONE);

            return;
        }

        projectsRecycler.setVisibility(View.VISIBLE);
        yourProjectTitle.setVisibility(View.VISIBLE);

        projectsAdapter.setProjects(projects);

        projectMoreLayout.setVisibility(fullSize > 0 ? View.VISIBLE : View.GONE);
        projectMoreCount.setText(getResources().getQuantityString(R.plurals.x_more_projects, fullSize, fullSize));
        projectUnreadBadge.setUnreadCount(unreadCount);
    }

    @Override
    public void addMeets(List<UserBinder> meets) {
        meetsAdapter.addMeets(meets);
    }

    @Override
    public void addQuickLinks(List<QuickLinkData> quickLinks) {
        if (quickLinkLayout != null) {
            quickLinkLayout.appendLinks(quickLinks);
        }
    }

    @Override
    public void addGeneralFeeds(List<GeneralFeedData> feeds) {
        if (yourFeedLayout != null) {
            yourFeedLayout.appendFeeds(feeds);
        }
    }

    @Override
    public void showGeneralFeeds(List<GeneralFeedData> feeds) {
        if (yourFeedLayout != null) {
            yourFeedLayout.setGeneralFeedsData(feeds);
            arrangeFeedViews();
        }
    }

    @Override
    public void showLaunchProgress() {
        ProgressHud.show(getActivity(), BinderAppManager.getString(R.string.Starting));
    }

    /**
     * Total 0, or everything complete, dismisses the snackbar. While completed plus failed is
     * below the total, it shows progress. Example: total 4, complete 1, error 1 gives 2/4 = 0.5.
     * Once everything is processed with failures, it shows the error state. Example: total 4,
     * complete 3, error 1 gives a text built from 1 and 4, with the bar at 0.
     */
    @Override
    public void updateProcessCounts(int totalNum, int completeNum, int errorNum) {
        Log.d(TAG, "updateProcessView " + totalNum + " - " + completeNum + " - " + errorNum);
        if (totalNum > 0) {
            if (totalNum == completeNum) {  //All processed successfully
                dismissProcessSnackbar();
                return;
            } else {
                Log.d(TAG, "updateProcessView VISIBLE");
                showProcessSnackbar();

                int processedNum = completeNum + errorNum;
                if (processedNum < totalNum) { //not finished yet
                    processErrorIcon.setVisibility(View.GONE);
                    tryAgainView.setVisibility(View.GONE);
                    processInfo.setText(R.string.Processing_transactions);
                    // The float cast keeps the fraction from dropping to 0 by integer division.
                    processLineView.setProgress((float) processedNum / totalNum);
                } else {
                    if (completeNum == totalNum) {  //All processed successfully
                        dismissProcessSnackbar();
                    } else {
                        if (errorNum > 0) {
                            Log.d(TAG, "updateProcessView Error VISIBLE");
                            processErrorIcon.setVisibility(View.VISIBLE);
                            tryAgainView.setVisibility(View.VISIBLE);
                            processInfo.setText(getString(R.string.Failed_processing_out_of, errorNum, totalNum));
                            processLineView.setProgress(0);
                            // Schedules the automatic dismissal of the error state 5 seconds
                            // later, unless try-again removes the message first.
                            processHandler.sendEmptyMessageDelayed(0, 5000);
                        }
                    }
                }
            }
        } else {
            dismissProcessSnackbar();
        }
    }

    @Override
    public void removeMeets(List<UserBinder> meets) {
        meetsAdapter.removeMeets(meets);
    }

    /**
     * Opens the live meet screen with an empty extras bundle.
     */
    @Override
    public void openMeet(String binderId) {
        Bundle extras = new Bundle();
        ActivityNavigator.navigateToLiveMeet(getContext(), extras);
    }

    @Override
    public void refreshPresence() {
        teamMembersAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateGeneralFeeds(List<GeneralFeedData> feeds) {
        if (yourFeedLayout != null) {
            yourFeedLayout.replaceFeeds(feeds);
            arrangeFeedViews();
        }
    }

    /**
     * The welcome flag from the arguments decides the spacing. With no members, the list, title,
     * guideline and more row are hidden, and the spacer stays only when the welcome message shows.
     * With members, the team title is hidden while the welcome message shows. fullSize and
     * unreadCount drive the more row and its badge, as in showProjectMeets.
     */
    @Override
    public void showRelations(List<RelationItem> members, int fullSize, int unreadCount) {
        boolean welcomeMsgVisible = shouldShowWelcomeMessage();
        if (members == null || members.isEmpty()) {
            relationMoreLayout.setVisibility(View.GONE);
            teamMembersRecycler.setVisibility(View.GONE);
            yourTeamTitle.setVisibility(View.GONE);
            guideline1.setVisibility(View.GONE);
            space1.setVisibility(welcomeMsgVisible ? View.VISIBLE : View.GONE);
            return;
        }

        teamMembersRecycler.setVisibility(View.VISIBLE);
        yourTeamTitle.setVisibility(welcomeMsgVisible ? View.GONE : View.VISIBLE);
        guideline1.setVisibility(View.VISIBLE);
        space1.setVisibility(View.VISIBLE);

        if (introCard.getVisibility() == View.VISIBLE) {
            updateTeamAddedText(members);
        }

        teamMembersAdapter.setMembers(members);
        relationMoreLayout.setVisibility(fullSize > 0 ? View.VISIBLE : View.GONE);
        relationMoreCount.setText(getResources()
                .getQuantityString(R.plurals.x_Team_Members, fullSize, fullSize));

        relationUnreadBadge.setUnreadCount(unreadCount);
    }

    @Override
    public void removeBinderItems(List<BinderItem> items) {
        acdLayout.removeChannels(items);
    }

    /**
     * Copies the theme accent color and filter into static fields of the annotation and action
     * layer classes. Every later use of those classes in the process therefore draws in this
     * theme.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int accentColor = ThemeManager.getInstance().getAccentColor();
        ColorFilter colorFilter = ThemeManager.getInstance().getAccentColorFilter();

        //Annotation style
        AnnotationWidget.themeColor = accentColor;
        ImageElement.themeColor = accentColor;
        AnnotationElement.themeColor = accentColor;
        ActionLayer.colorFilter = colorFilter;
    }

    /**
     * Handles only request code 133 with RESULT_OK, and expects data with extras in that case. The
     * meet comes from the "arg_meet_from_calendar" parcelable, unwrapped with Parceler, and the
     * join choice from the "join_meer_flag" extra. In a running meet it shows an error. Otherwise
     * a join request starts a call for UC meets or a presenter join for the rest, and a plain
     * result goes to presenter.onMeetClicked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            // receive the result for join meet operation
            final Bundle args = data.getExtras();
            boolean joinMeetFlag = data.getBooleanExtra("join_meer_flag", false);

            if (LiveMeetManager.isInMeet()) {
                MeetRecurrenceUtil.showMeetError(joinMeetFlag);
            } else {
                if (presenter != null) {
                    UserBinderVO meetFromCalendar = Parcels.unwrap(args.getParcelable("arg_meet_from_calendar"));
                    if (meetFromCalendar != null) {
                        if (joinMeetFlag) {
                            UserBinder meet = meetFromCalendar.toUserBinder();
                            if (meet.isUCMeet()) {
                                startCall(meet);
                            } else {
                                presenter.joinMeet(meetFromCalendar.toUserBinder());
                            }
                        } else {
                            presenter.onMeetClicked(meetFromCalendar.toUserBinder());
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view id. The two more rows open their list fragments in the
     * activity class that ActivityNavigator returns for 8. One ongoing meet is joined directly,
     * using the same listener-or-permission path as the picker. Several meets open the picker
     * instead. The other ids open transactions, retry processing, open the logo link or open the
     * user's own profile.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.layout_relation_more) { //open relation list
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                    RelationListFragment.class.getName(), null, RelationListFragment.ARGS);
        } else if (viewId == R.id.layout_project_more) { // open project list
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                    ProjectListFragment.class.getName(), null, ProjectListFragment.ARGS);
        } else if (viewId == R.id.ex_meet_layout) {
            if (meetings == null || meetings.isEmpty()) {
                Log.w(TAG, "Ongoing meet is empty");
                return;
            }

            if (meetings.size() == 1) {
                final UserBinder temp = meetings.get(0);

                MEPClientDelegate sdkDelegate = (MEPClientDelegate) MEPClient.getClientDelegate();
                ActionListener<Meet> listener = sdkDelegate.getJoinMeetListener();
                if (listener != null) {
                    //notify callback
                    Log.i(TAG, "Click join button: notify callback");
                    listener.onAction(null, new MeetImpl(temp));
                } else {
                    // check permission and join meet
                    if (mPermissionHelper != null) {
                        mPermissionHelper.request(getActivity(), 20190, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionResult(int requestCode) {
                                joinMeet(temp);
                            }
                        });
                    }
                }
            } else {
                showMeetingPicker();
            }
        } else if (viewId == R.id.layout_action_items) {
            Intent intent = TransactionListActivity.newIntent(getActivity());
            getActivity().startActivity(intent);
        } else if (viewId == R.id.tv_try_again) {
            if (presenter != null) {
                presenter.retryProcessing();
                // Removes the pending delayed dismissal from the last failure, so it does not
                // close the snackbar while the retry reports progress.
                processHandler.removeMessages(0);
            }
        } else if (viewId == R.id.powered_by_belrazo) {
            PoweredByLogo.openLogoLink(getActivity(), true);
        } else if (viewId == R.id.tv_user_name) { // one's own profile (no profile tab here)
            startActivity(ProfileDetailsActivity.createExternalIntent(getActivity(), SessionManager.getInstance().getCurrentUser()));
        }
    }

    /**
     * Creates the presenter and the three adapters before any view exists. onViewCreated then
     * hands the adapters to their lists and attaches the presenter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        presenter = new DashboardPresenter();
        presenter.init(null);

        teamMembersAdapter = new TeamMembersAdapter(getActivity(),
                new TeamMembersAdapter.ChatClickListener() {
                    @Override
                    public void onChatClick(UserRelation userRelation) {
                        Intent intent = OpenChat.ChatActivity.newIntent(DashboardFragment.this.getActivity(), userRelation);
                        startActivity(intent);
                    }
                }
        );
        projectsAdapter = new ProjectsAdapter(getActivity());
        meetsAdapter = new MeetAdapter(getActivity(), this);

        // The header drawable is probed only on phones. getDrawable throws
        // Resources.NotFoundException when the resource is missing, and that exception decides the
        // flag. The returned drawable itself is discarded.
        if (!AppUtils.isTablet(getActivity())) {
            try {
                getResources().getDrawable(R.drawable.dashboard_header);
                hasHeaderDrawable = true;
            } catch (Resources.NotFoundException e) {
                hasHeaderDrawable = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is also the anchor both snackbars are made on.
        this.mRootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return mRootView;
    }

    /**
     * Removes the callbacks added in onViewCreated from the shared observables. Without this,
     * later presence changes would keep refreshing the adapter for a view that no longer exists.
     */
    @Override
    public void onDestroyView() {
        MepClientInternal.getOnlineState().removeOnPropertyChangedCallback(propertyCallback);
        MepClientInternal.getStatusState().removeOnPropertyChangedCallback(propertyCallback);
        super.onDestroyView();
    }

    /**
     * Stops the presenter and its reload timer, matching the start in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if (presenter != null) {
            presenter.onPause();
            presenter.stopTimer();
        }
    }

    /**
     * Refreshes the greeting on every resume and clears every notification from the notification
     * manager while the dashboard is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        welcomeText.setText(CommonUiUtils.getGreeting());
        if (presenter != null) {
            presenter.onResume();
            // the upcoming meets reload now and every 5 minutes while the dashboard shows
            presenter.startTimer();
        }
        BinderNotificationManager.getInstance().cancelAllNotifications();
    }

    /**
     * Binds every view field, applies the header theme colors, and sets the first visibility of
     * each section from the arguments and group settings. The presenter is attached only after all
     * fields are assigned, so view methods called from then on find their views set. Presence
     * callbacks are registered last and removed in onDestroyView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        itemContainer = (LinearLayout) view.findViewById(R.id.dashboard_item_container);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        welcomeTeamLayout = (ConstraintLayout) view.findViewById(R.id.dashboard_welcome_team_layout);
        welcomeText = (TextView) view.findViewById(R.id.tv_welcome);
        welcomeText.setTextColor(ThemeManager.getInstance().getHeaderTextColor());
        boolean welcomeMsgVisible = shouldShowWelcomeMessage();
        welcomeText.setVisibility(welcomeMsgVisible ? View.VISIBLE : View.GONE);
        userNameView = (TextView) view.findViewById(R.id.tv_user_name);
        userNameView.setTextColor(ThemeManager.getInstance().getHeaderTextColor());
        userNameView.setText(ContactNameUtils.getDisplayName(SessionManager.getInstance().getCurrentUser()));
        userNameView.setOnClickListener(this);

        headLayout1 = view.findViewById(R.id.ll_dashboard_head1);
        headLayout1.setVisibility(welcomeMsgVisible ? View.VISIBLE : View.GONE);

        headView2 = view.findViewById(R.id.v_dashboard_head2);
        // With a header drawable, header height changes are reported through layoutListener.
        // Otherwise the header gets the theme's solid background color and no heights are
        // reported.
        if (hasHeaderDrawable) {
            headView2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            headView2.setBackgroundColor(ThemeManager.getInstance().getHeaderBackgroundColor());
        }
        headView2.setVisibility(welcomeMsgVisible ? View.VISIBLE : View.GONE);
        meetLayout = (ConstraintLayout) view.findViewById(R.id.ex_meet_layout);
        meetLayout.setOnClickListener(this);
        meetCount = (TextView) view.findViewById(R.id.tv_meet_count);
        meetInfo = (TextView) view.findViewById(R.id.tv_meet_info);
        acdLayout = (ACDLayout) view.findViewById(R.id.acd_layout);
        // The channel layout is shown only when the group enables it. Here getGroup() is used
        // without a null check.
        acdLayout.setVisibility(CoreSdk.getInstance().getGroupManager().getGroup().isAcdEnabled() ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);

        srLayout = (SRLayout) view.findViewById(R.id.sr_layout);

        teamMembersRecycler = (RecyclerView) view.findViewById(R.id.recyclerView_team_members);
        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(getContext());
        teamMembersRecycler.setLayoutManager(layoutManager);
        teamMembersRecycler.setAdapter(teamMembersAdapter);
        // Hidden until showRelations receives a non-empty member list.
        teamMembersRecycler.setVisibility(View.GONE);

        introCard = view.findViewById(R.id.dashboard_intro_card);
        introCardSubtitle = (TextView) view.findViewById(R.id.dashboard_intro_card_subtitle);
        // The intro card's button only hides the card. Once hidden, updateTeamAddedText stops
        // changing its text because it checks visibility first.
        if (shouldShowIntroCard()) {
            introCard.setVisibility(View.VISIBLE);
            view.findViewById(R.id.dashboard_intro_card_got).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introCard.setVisibility(View.GONE);
                }
            });
        } else {
            introCard.setVisibility(View.GONE);
        }

        relationMoreLayout = view.findViewById(R.id.layout_relation_more);
        relationMoreLayout.setOnClickListener(this);
        relationMoreLayout.setVisibility(View.GONE);
        relationMoreCount = (TextView) view.findViewById(R.id.tv_relation_more_count);
        relationUnreadBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.tv_relation_unread_count);

        projectsRecycler = (RecyclerView) view.findViewById(R.id.recyclerView_projects);
        FixedLinearLayoutManager projectLayoutManager = new FixedLinearLayoutManager(getContext());
        projectsRecycler.setLayoutManager(projectLayoutManager);
        projectsRecycler.setAdapter(projectsAdapter);

        projectMoreLayout = view.findViewById(R.id.layout_project_more);
        projectMoreLayout.setOnClickListener(this);
        projectMoreCount = (TextView) view.findViewById(R.id.tv_project_more_count);
        projectUnreadBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.tv_project_unread_count);

        yourProjectTitle = (TextView) view.findViewById(R.id.tv_your_project);

        upcomingMeetLayout = view.findViewById(R.id.layout_upcoming_meet);
        emptyMeetsView = view.findViewById(R.id.empty_view_for_meets);
        meetsRecyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView_meets);
        LinearLayoutManager meetLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        meetsRecyclerView.setLayoutManager(meetLayoutManager);
        meetsRecyclerView.setAdapter(meetsAdapter);
        meetsRecyclerView.setEmptyView(emptyMeetsView);

        upcomingMeetTitle = (TextView) view.findViewById(R.id.tv_upcoming_meet);
        callIcon = (ImageView) view.findViewById(R.id.iv_call);
        callBackground = (ImageView) view.findViewById(R.id.iv_call_bg);

        actionItemsLayout = (LinearLayout) view.findViewById(R.id.layout_action_items);
        actionItemsLayout.setOnClickListener(this);
        actionItemsTitle = (TextView) view.findViewById(R.id.tv_action_items);


        // The project section starts hidden until showProjectMeets receives projects.
        projectMoreLayout.setVisibility(View.GONE);
        projectsRecycler.setVisibility(View.GONE);
        yourProjectTitle.setVisibility(View.GONE);
        poweredByBelrazo = (ImageView) view.findViewById(R.id.powered_by_belrazo);

        PoweredByLogo.showPoweredByLogo(poweredByBelrazo, BinderAppManager.getAppContext());
        poweredByBelrazo.setOnClickListener(this);
        poweredByBelrazo.setVisibility(AppSettings.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);

        quickLinkLayout = (QuickLinkLayout) view.findViewById(R.id.item_quick_link);
        quickLinkLayout.setOnActionClickListener(this);

        yourFeedLayout = (YourFeedLayout) view.findViewById(R.id.item_your_feed);
        yourFeedLayout.setListener(this);

        yourTeamTitle = (TextView) view.findViewById(R.id.tv_your_team);
        yourTeamTitle.setVisibility(welcomeMsgVisible ? View.GONE : View.VISIBLE);
        guideline1 = view.findViewById(R.id.guideline1);
        space1 = view.findViewById(R.id.space1);

        // With no group available, scheduling is treated as allowed and the upcoming meet section
        // shows.
        boolean allowMeetSchedule = true;
        if (CoreSdk.getInstance().getGroupManager().getGroup() != null) {
            allowMeetSchedule = CoreSdk.getInstance().getGroupManager().getGroup().isCalendarEnabled();
        }
        if (upcomingMeetLayout != null) {
            upcomingMeetLayout.setVisibility(allowMeetSchedule ? View.VISIBLE : View.GONE);
        }

        if (presenter != null) {
            presenter.attachView(this);
        }

        MepClientInternal.getOnlineState().addOnPropertyChangedCallback(propertyCallback);
        MepClientInternal.getStatusState().addOnPropertyChangedCallback(propertyCallback);
    }

    @Override
    public void updateQuickLinks(List<QuickLinkData> quickLinkData) {
        if (quickLinkLayout != null) {
            quickLinkLayout.showLinks(quickLinkData);
            arrangeFeedViews();
        }
    }

    /**
     * Passes this fragment along with the meet to MeetRecurrenceUtil.startEditMeet.
     */
    @Override
    public void showCallOptions(UserBinder meet) {
        MeetRecurrenceUtil.startEditMeet(getActivity(), this, meet);
    }

    @Override
    public void onFeedClick(GeneralFeedData feedData) {
        // Compares by reference against the adapter's shared subscriptions entry, so only that
        // exact object opens the subscriptions list.
        if (feedData == GeneralFeedAdapter.SUBSCRIPTIONS_FEED) {
            startActivity(SubscriptionsActivity.newIntent(getContext()));
        } else {
            startActivity(GeneralFeedDetailActivity.newIntent(getContext(), feedData));
        }
    }

    @Override
    public void onQuickLinkClick(QuickLinkData data) {
        // Clicks do nothing unless a quick link callback is registered on the client.
        MepClientInternal.QuickLinkListener quickLinkListener = MepClientInternal.getQuickLinkCallback();
        if (quickLinkListener != null) {
            quickLinkListener.onQuickLinkSelected(null, null, data, null);
        }
    }

    @Override
    public void addUserBinders(List<UserBinder> meets) {
        meetsAdapter.updateMeets(meets);
    }

    @Override
    public void setBinderItems(List<BinderItem> items) {
        if (acdLayout != null) {
            acdLayout.setACDData(items);
        }
    }

    /**
     * Wraps the meet's host as the call peer under "call_peer_user" and opens the meet screen. A
     * null meet is ignored.
     */
    @Override
    public void showCallScreen(UserBinder meet) {
        if (meet != null) {
            Bundle args = new Bundle();
            UserImpl userPeer = new UserImpl(meet.getHost());
            args.putParcelable("call_peer_user", userPeer);
            Meet lMeet = new MeetImpl(meet);
            ActivityNavigator.navigateToMeet(getContext(), lMeet, args);
        }
    }

    @Override
    public void removeUserMeets(Collection<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.removeBinders(binders);
        }
    }

    /**
     * Receives the header view's new height in pixels, and only when it differs from the last
     * value reported.
     */
    public interface HeightListener {
        void onHeightChanged(int newHeight);
    }
}
