/*
 * Card screen that shows a newly added contact and lets the user start a conversation with them.
 * onCreate unpacks the UserRelation from the arguments and initialises a
 * StartConversationPresenter; onViewCreated fills the avatar, name, title and team message from
 * that relation and attaches itself as the view. The start button hands the relation to the
 * presenter, which answers through showBinder or showErrorDialog.
 */
package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.activity.EntityHolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

public class StartConversationCardFragment extends BasePresenterFragment<StartConversationPresenter> implements StartConversationView, View.OnClickListener {
    private StartConversationPresenter presenter;
    private UserRelation userRelation;
    private MXCoverView avatarView;
    private TextView nameView;
    private TextView titleView;
    private TextView contentView;

    /**
     * Both the OK button and dismissal end in an empty handler, so the dialog only informs and the
     * card stays open.
     */
    public void showErrorDialog() {
        MXAlertDialog.showAlertWithTitle(getActivity(), getString(R.string.Something_went_wrong), getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue), R.string.OK, new MXAlertDialog.AlertCallback() {
            public void onButtonClick() {
            }

            public void onDismiss() {
                onButtonClick();
            }
        });
    }

    /**
     * Does not open the binder itself; it posts the binder wrapped in an EntityHolder on the
     * default EventBus for whichever subscriber handles it.
     */
    public void showBinder(UserBinder userBinder) {
        EventBus.getDefault().post(new EntityHolder(userBinder));
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_start_conversation) {
            if (this.presenter != null) {
                this.presenter.startConversation(this.userRelation);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The relation is set only when this argument key exists; the view setup below reads it.
        if (getArguments().containsKey("UserRelationVO")) {
            this.userRelation = ((UserRelationVO) Parcels.unwrap(getArguments().getParcelable("UserRelationVO"))).toUserRelation();
        }
        this.presenter = new StartConversationPresenter();
        // Initialised here but attached only once the views exist, in onViewCreated.
        this.presenter.initialize(this.userRelation);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(R.layout.fragment_start_conversation_card, container, false);
        return this.mRootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.avatarView = (MXCoverView) view.findViewById(R.id.profile_detail_avatar);
        this.nameView = (TextView) view.findViewById(R.id.profile_detail_name);
        this.titleView = (TextView) view.findViewById(R.id.profile_detail_title);
        this.contentView = (TextView) view.findViewById(R.id.profile_detail_content);
        view.findViewById(R.id.btn_start_conversation).setOnClickListener(this);
        AvatarBinder.bindAvatar(this.avatarView, this.userRelation, false);
        String userName = ContactNameUtils.getNameOrDefault(this.userRelation);
        this.nameView.setText(userName);
        String team = CoreSdk.getInstance().getGroupManager().getGroup().getName();
        // The team name fills two placeholders in the message, alongside the user name.
        this.contentView.setText(getString(R.string.has_been_added_to_your_belrazo_team, userName, team, team));
        String userTitle = this.userRelation.getTitle();
        this.titleView.setText(userTitle);
        // An empty title is GONE, so it takes up no space.
        this.titleView.setVisibility(TextUtils.isEmpty(userTitle) ? View.GONE : View.VISIBLE);
        // Attached last, so presenter callbacks find every view field already bound.
        this.presenter.attachView(this);
    }
}
