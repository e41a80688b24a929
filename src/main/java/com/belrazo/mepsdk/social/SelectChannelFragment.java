/*
 * Screen for choosing the channel used to reach a contact. The contact is either an existing user
 * passed under "client" or new-client details from the arguments. onViewCreated builds the channel
 * list from the org's integrations and the show_belrazo_channel flag, then attaches the presenter,
 * which fills the message box. A send click first checks a valid email or phone through the
 * presenter. onUserChecked then either marks the item with an error or calls sendInvitation, which
 * greys the form and asks the presenter to create the channel. The result opens the chat or
 * profile, or shows a retry dialog that re-enables the form.
 */
package com.belrazo.mepsdk.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrazo.binder.util.NameFormatter;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class SelectChannelFragment extends BaseFragment implements SelectChannelCallback, ChannelView {

    private RecyclerView channelList;
    private View invitationContainer;
    private ChannelAdapter adapter;
    private TextInputEditText messageInput;
    /**
     * Set through setControlListener. onUserChecked and openBinder call it without a null check,
     * so it must be set before a send.
     */
    private ChannelControl controlListener;
    /**
     * Set by tapping a channel or by a valid email or phone edit. sendInvitation reads its type,
     * email and phone.
     */
    private ChannelAdapter.ChannelItem selectedItem;

    private ChannelPresenter presenter;

    private TextView nameView;
    private TextView subtitleView;
    /**
     * These four are filled only in onViewCreated. firstName and lastName come only from
     * new-client arguments and stay null for an existing user, whose path uses the user object
     * instead.
     */
    private String phoneNumber;
    private String email;
    private String firstName;
    private String lastName;

    /**
     * Read only on the new-client path. It decides between profile and chat in openBinder.
     */
    private boolean openProfile = false;

    /**
     * Missing arguments count as false.
     */
    private boolean shouldShowBelrazoChannel() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("show_belrazo_channel", false);
    }

    /**
     * Writes the flag into the caller's bundle before using it as the arguments.
     */
    public static Fragment newInstance(Bundle args, boolean showBelrazoChannel) {
        Fragment fragment = new SelectChannelFragment();
        args.putBoolean("show_belrazo_channel", showBelrazoChannel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The presence of "client" makes getClientUserObject non-null, which routes sending through
     * createChannel2.
     */
    public static Fragment newInstanceForUser(User2 user2, boolean showBelrazoChannel) {
        Fragment fragment = new SelectChannelFragment();

        Bundle args = new Bundle();
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.copyFrom(user2);
        args.putParcelable("client", Parcels.wrap(userObjectVO));

        args.putBoolean("show_belrazo_channel", showBelrazoChannel);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The invitation box can show only for items of type 0, the type given to the item added for
     * show_belrazo_channel.
     */
    private void onItemSelected(ChannelAdapter.ChannelItem channelItem) {
        selectedItem = channelItem;
        updateInvitationVisibility(channelItem.type == 0);

        if (controlListener != null) {
            controlListener.setSelectedItem(channelItem);
        }
    }

    /**
     * Also requires the org's welcome message to be enabled. For example, a type 0 item with it
     * disabled leaves the box GONE. refreshInvitation reruns this when permissions change.
     */
    private void updateInvitationVisibility(boolean visible) {
        visible = visible && CoreSdk.getInstance().getGroupManager().getGroup().isWelcomeMessageEnabled();
        invitationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private User2 getClientUserObject() {
        if (getArguments() == null) {
            return null;
        }

        UserObjectVO userObjectVO = (UserObjectVO) Parcels.unwrap(getArguments().getParcelable("client"));
        if (userObjectVO != null) {
            return userObjectVO.toUserObject();
        }

        return null;
    }

    /**
     * Prefers the email. Otherwise the phone is reformatted in international form; parsing with a
     * null region succeeds only for numbers written with a leading "+", such as "+14155550123",
     * which becomes "+1 415-555-0123". A parse failure keeps the raw text, and with neither value
     * the empty or null phone is returned.
     */
    private String formatContactSubtitle(String email, String phone) {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        if (!TextUtils.isEmpty(phone)) {
            try {
                Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(phone, null);
                phone = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            return phone;
        }

        return phone;
    }

    /**
     * Disables the list and message box before the request; showError restores them. If presenter
     * is null, nothing is sent but the form stays disabled.
     */
    private void sendInvitation() {
        if (adapter != null) {
            adapter.setAllChecked(false);
        }

        if (invitationContainer != null) {
            invitationContainer.setAlpha(0.4f);
        }

        if (null != messageInput) {
            messageInput.setEnabled(false);
        }

        if (presenter != null) {
            String messageText = messageInput.getText().toString();
            // A blank or whitespace-only message is replaced by the localized default text.
            if (TextUtils.isEmpty(messageText.trim())) {
                messageText = BinderAppManager.getLocalizedString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
            }

            // With no selected item, the request uses type 0 and null email and phone.
            String email = selectedItem != null ? selectedItem.getEmail() : null;
            String phoneNum = selectedItem != null ? selectedItem.getPhone() : null;
            int type = selectedItem != null ? selectedItem.type : 0;

            // Routes by the "client" argument: typed fields for a new client, the user object
            // otherwise.
            if (getClientUserObject() == null) {
                presenter.createChannelWithDetails(firstName, lastName, email, phoneNum, type, messageText);
            } else {
                presenter.createChannel2(getClientUserObject(), type, messageText);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //    SelectChannelCallback                                              //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setControlListener(ChannelControl control) {
        this.controlListener = control;
    }

    ///////////////////////////////////////////////////////////////////////////
    //    ChannelView                                                        //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setMessageText(String msg) {
        if (messageInput != null) {
            messageInput.setText(msg);
        }
    }

    /**
     * Email takes priority over phone: an item with both valid is checked by email only. The
     * result returns through onUserChecked. With neither valid, the invitation is sent without a
     * check.
     */
    @Override
    public void onSendClicked() {
        if (selectedItem != null && selectedItem.isEmailValid()) {
            presenter.checkEmailRegistered2(selectedItem.getEmail());
        } else if (selectedItem != null && selectedItem.isPhoneValid()) {
            presenter.checkPhoneNumberRegistered(selectedItem.getPhone());
        } else {
            sendInvitation();
        }
    }

    @Override
    public void refreshInvitation() {
        if (selectedItem != null) {
            updateInvitationVisibility(selectedItem.type == 0);
        }
    }

    /**
     * Retry marks sending again and reruns the whole check-then-send flow. Whatever the choice,
     * the form is restored at once, reversing what sendInvitation disabled.
     */
    @Override
    public void showError(int errorCode, String message) {
        Log.e("SelectChannelFragment", "errorCode=" + errorCode + ",errorMessage=" + message);

        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        // Error code 3000 selects the connection strings; every other code gets the generic ones.
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }

        builder.setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (controlListener != null) {
                    controlListener.setSending(true);
                }
                onSendClicked();
            }
        }).show();

        if (controlListener != null) {
            controlListener.setSending(false);
        }

        if (adapter != null) {
            adapter.setAllChecked(true);
        }

        if (null != messageInput) {
            messageInput.setEnabled(true);
        }

        if (invitationContainer != null) {
            invitationContainer.setAlpha(1f);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created and initialized here rather than with the view, so it lives from onCreate to
        // onDestroy and is attached only in onViewCreated.
        presenter = new ChannelPresenter();
        presenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_channel, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView has detached the view, so cleanup never reaches destroyed
        // widgets.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detaching makes presenter callbacks that arrive after the view is gone return
            // without touching its widgets.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Two sources: an existing user from "client", or new-client fields from the other
        // argument keys.
        User2 user = getClientUserObject();
        MXCoverView iconView = view.findViewById(R.id.user_avatar);

        nameView = view.findViewById(R.id.tv_name);
        subtitleView = view.findViewById(R.id.tv_subtitle);

        // Defaults used when neither source is present. hasValidPhone starts true, so on the
        // new-client path it stays true.
        boolean hasPhone = false;
        boolean hasValidPhone = true;
        boolean hasEmail = false;
        // true when no existing user object was passed in
        boolean hasInvitation = true;

        if (user != null) {
            phoneNumber = user.getPhoneNumber();
            email = user.getEmail();

            hasPhone = !TextUtils.isEmpty(phoneNumber);
            // Validity is decided by CommonUiUtils.checkSavedSession, and only when a phone
            // exists.
            hasValidPhone = hasPhone && CommonUiUtils.checkSavedSession(phoneNumber);

            boolean hasEmailNum = !TextUtils.isEmpty(email);
            hasEmail = hasEmailNum;

            hasInvitation = false;

            AvatarBinder.bindAvatar(iconView, user, false);
            nameView.setText(ContactNameUtils.getNameOrEmail(user));
            subtitleView.setText(formatContactSubtitle(email, phoneNumber));
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                phoneNumber = bundle.getString("is_new_client_phone_num");
                firstName = bundle.getString("is_new_client_first_name");
                lastName = bundle.getString("is_new_client_last_name");
                email = bundle.getString("is_new_client_email");
                openProfile = bundle.getBoolean("open_profile", false);

                bundle.getString("is_new_client_format_phone_num");

                boolean hasEmailNum = !TextUtils.isEmpty(email);
                hasEmail = hasEmailNum;

                boolean hasNum = !TextUtils.isEmpty(phoneNumber);
                hasPhone = hasNum;

                hasInvitation = true;

                AvatarBinder.bindAvatar(iconView, new User2(), false);
                String name = NameFormatter.joinName(firstName, lastName, email, "");
                nameView.setText(name);
                subtitleView.setText(formatContactSubtitle(email, phoneNumber));
            }
        }

        channelList = view.findViewById(R.id.rv_channels);
        channelList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is told which contact fields already exist.
        adapter = new ChannelAdapter(getFragmentManager(), hasEmail, hasPhone);
        adapter.setSelectListener(new ChannelAdapter.ChannelSelectListener() {
            @Override
            public void onChannelSelected(ChannelAdapter.ChannelItem channelItem) {
                onItemSelected(channelItem);
            }
        });

        adapter.setActionListener(new ChannelAdapter.ChannelActionListener() {
            @Override
            public void onEmailChanged(ChannelAdapter.ChannelItem channelItem, String email, boolean valid) {
                // An invalid edit keeps the previous selection but still reports invalid to the
                // control.
                if (valid) {
                    selectedItem = channelItem;
                }

                if (controlListener != null) {
                    controlListener.setSelectionValid(valid);
                }
            }

            @Override
            public void onPhoneChanged(ChannelAdapter.ChannelItem channelItem, Phonenumber.PhoneNumber phoneNumber, boolean valid) {
                if (valid) {
                    selectedItem = channelItem;
                }

                if (controlListener != null) {
                    controlListener.setSelectionValid(valid);
                }
            }
        });

        channelList.setAdapter(adapter);

        // List order is fixed: the show_belrazo_channel item, then Line, WeChat and WhatsApp, each
        // only when enabled for the org.
        List<ChannelAdapter.ChannelItem> channels = new ArrayList<>();
        if (shouldShowBelrazoChannel()) {
            channels.add(new ChannelAdapter.ChannelItem(-1, -1, 0, true, email, phoneNumber));
        }

        boolean isLineEnabled = CoreSdk.getInstance().getGroupManager().getGroup().hasLineIntegration();
        if (isLineEnabled) {
            channels.add(new ChannelAdapter.ChannelItem(R.drawable.selector_social_line, R.string.social_line,
                    20, true, email, phoneNumber));
        }

        boolean isWechatEnabled = CoreSdk.getInstance().getGroupManager().getGroup().hasWechatIntegration();
        if (isWechatEnabled) {
            channels.add(new ChannelAdapter.ChannelItem(R.drawable.selector_social_wechat, R.string.social_wechat,
                    10, true, email, phoneNumber));
        }

        boolean isWhatsAppEnabled = CoreSdk.getInstance().getGroupManager().getGroup().hasWhatsappIntegration();
        if (isWhatsAppEnabled) {
            // A new-client invitation always supports WhatsApp. An existing user needs a phone
            // that passes checkSavedSession; for example, a user with no phone gets an unsupported
            // WhatsApp item.
            boolean supported = hasInvitation || hasPhone && hasValidPhone;
            channels.add(new ChannelAdapter.ChannelItem(R.drawable.selector_social_whatsapp, R.string.social_whatsapp,
                    30, supported, email, phoneNumber));
        }
        adapter.setChannels(channels);

        invitationContainer = view.findViewById(R.id.invitation_container);

        TextView tvPhoneRequired = view.findViewById(R.id.tv_phone_number_required);
        // Hint precedence: a missing phone with WhatsApp comes first, then a missing email with
        // WeChat or WhatsApp. In any other case where the phone fails the check, the hint is
        // hidden; otherwise its layout visibility is kept.
        if (!hasPhone && isWhatsAppEnabled) {
            tvPhoneRequired.setText(R.string.phone_number_is_required);
            tvPhoneRequired.setVisibility(View.VISIBLE);
        } else if (!hasEmail && (isWechatEnabled || isWhatsAppEnabled)) {
            tvPhoneRequired.setText(R.string.An_email_address_is_required_to_create_a_conversation_on_WeChat_and_WhatsApp);
            tvPhoneRequired.setVisibility(View.VISIBLE);
        } else if (hasPhone && !hasValidPhone) {
            tvPhoneRequired.setVisibility(View.GONE);
        }

        // Looked up before attachView, because attachView calls setMessageText at once and the
        // text would otherwise be dropped.
        messageInput = view.findViewById(R.id.et_msg);

        presenter.attachView(this);
    }


    ///////////////////////////////////////////////////////////////////////////
    //    ChannelView                                                        //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onUserChecked(OrgUser bizGroupMember) {
        // Any non-null member blocks the send: the item is marked with an error whose message is
        // the contacts text, the existing-client text, or null for any other member, and sending
        // stops. Null, which includes a failed lookup, sends the invitation.
        String message = null;

        if (null != bizGroupMember) {
            if (bizGroupMember.isContact()) {
                message = getResources().getString(R.string.This_user_already_exists_in_your_contacts);
            } else if (bizGroupMember.isExternal()) {
                message = getResources().getString(R.string.this_client_already_exists);
            }
        }

        if (selectedItem != null && bizGroupMember != null) {
            selectedItem.setError(true);
            selectedItem.setErrorMessage(message);

            adapter.updateChannel(selectedItem);
            controlListener.setSending(false);
        } else {
            sendInvitation();
        }
    }

    /**
     * Broadcasts "action_close_activity" first. It then opens the profile, only when a relation is
     * found for the binder, or else the chat, and finally ends the sending progress and this activity.
     */
    @Override
    public void openBinder(UserBinder userBinder) {
        Intent intent = new Intent("action_close_activity");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        if (openProfile) {
            UserRelation relation = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(userBinder);
            if (relation != null) {
                startActivity(ProfileDetailsActivity.createIntent(getActivity(), relation));
            }
        } else {
            new OpenChat(getContext(), null).openChat(userBinder);
        }

        controlListener.setSending(false);
        getActivity().finish();
    }
}
