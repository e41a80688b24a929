/*
 * Hosts a contact picker fragment and builds the intents that launch it, passing preselected
 * invitees and two option flags as extras. onCreate reuses the fragment the FragmentManager
 * restored, or adds a new one with a copy of the intent extras. It then registers itself as the
 * fragment's listener. When contacts are chosen, an invite type of 0 returns them as the activity
 * result; other types post them on the default EventBus. The activity finishes in every case.
 */
package com.belrazo.mepsdk.invitation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.ChatController;
import com.belrazo.mepsdk.chat.ChatProvider;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for invite screen
 */
public class InviteActivity extends BaseActivity implements InviteView, View.OnClickListener, ChatController.ChatListener {

    private InvitePresenter presenter;
    private ChatController chatController;
    /**
     * Found or created in onCreate, then also held as chatController.
     */
    private ChatProvider contactFragment = null;

    /**
     * Opens the screen with no preselected contacts and both options off.
     */
    public static Intent createIntent(Context context) {
        return createIntentWithContacts(context, null);
    }

    public static Intent createIntentWithContacts(Context context, List<ContactInfo> toInviteMembers) {
        return createIntentWithOptions(context, toInviteMembers, false, false);
    }

    public static Intent createIntentWithOptions(Context context, List<ContactInfo> toInviteMembers, boolean enablePreviousEmail, boolean enablePrivateMeeting) {
        Intent intent = new Intent(context, InviteActivity.class);
        // Starting an activity from a non-activity context needs a new task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle args = new Bundle();
        // A null or empty list adds no member extras; only the two booleans are written.
        if (toInviteMembers != null && !toInviteMembers.isEmpty()) {
            ArrayList<UserObjectVO> inviteContacts = new ArrayList<>();
            ArrayList<GoogleContact> inviteEmails = new ArrayList<>();
            ArrayList<LocalContact> inviteNums = new ArrayList<>();

            for (ContactInfo contactInfo : toInviteMembers) {
                // User2 entries are reduced to a value object carrying only the item id and object
                // id; contact types other than these three are dropped.
                if (contactInfo.getContact() instanceof User2) {
                    User2 user = (User2) contactInfo.getContact();
                    UserObjectVO userVO = new UserObjectVO();
                    userVO.setItemId(user.getId());
                    userVO.setObjectId(user.getObjectId());
                    inviteContacts.add(userVO);
                } else if (contactInfo.getContact() instanceof GoogleContact) {
                    GoogleContact email = (GoogleContact) contactInfo.getContact();
                    inviteEmails.add(email);
                } else if (contactInfo.getContact() instanceof LocalContact) {
                    LocalContact num = (LocalContact) contactInfo.getContact();
                    inviteNums.add(num);
                }
            }
            // All three lists are wrapped with Parceler and stored even if some are empty.
            args.putParcelable("extra_invited_members", Parcels.wrap(inviteContacts));
            args.putParcelable("extra_invited_emails", Parcels.wrap(inviteEmails));
            args.putParcelable("extra_invited_phone_nums", Parcels.wrap(inviteNums));
        }
        args.putBoolean("invite_support_email", enablePreviousEmail);
        args.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public void onClick(View v) {
    }

    private void postContactsEvent207(List<ContactInfo> contacts) {
        ActionPayload payload = new ActionPayload(contacts, 207);
        EventBus.getDefault().post(payload);
    }

    private void postContactsEvent137(List<ContactInfo> contacts) {
        ActionPayload payload = new ActionPayload(contacts, 137);
        EventBus.getDefault().post(payload);
    }

    /**
     * Missing extras or a missing key both give 0, the mode that returns contacts as the result.
     */
    private int getInviteType() {
        if (getIntent().getExtras() == null)
            return 0;
        return getIntent().getExtras().getInt("invite_type", 0);
    }

    /**
     * Type 21 posts a payload with code 207 and type 5 one with code 137; any other type posts
     * nothing.
     */
    public void dispatchInviteType(int inviteType, List<ContactInfo> contacts) {
        switch (inviteType) {
            case 21:
                postContactsEvent207(contacts);
                break;
            case 5:
                postContactsEvent137(contacts);
                break;
            default:
                break;
        }
    }

    @Override
    public void onContactsSelected(List<ContactInfo> contacts) {
        if (getInviteType() == 0) {
            Intent intent = new Intent();
            // The cast assumes the listener delivers an ArrayList; any other List type throws
            // ClassCastException here.
            intent.putParcelableArrayListExtra("contacts", (ArrayList<ContactInfo>) contacts);
            setResult(RESULT_OK, intent);
        }else{
            dispatchInviteType(getInviteType(), contacts);
        }
        // The activity finishes in both branches, even when the type matched no case and nothing
        // was sent.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_invite);
        Intent intent = getIntent();
        // After recreation the FragmentManager has already restored the fragment, so this lookup
        // avoids adding a second one.
        contactFragment = (ChatProvider) DialogUtils.findFragment(getSupportFragmentManager(),
                R.id.contact_container);
        if (contactFragment == null) {
            contactFragment = new ChatProvider();
            Bundle args = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                // Copying every extra lets the fragment read the invite lists and option flags
                // that createIntentWithOptions stored.
                args.putAll(intent.getExtras());
            }
            DialogUtils.addFragment(getSupportFragmentManager(),
                    contactFragment, args, ChatProvider.TAG, R.id.contact_container);
        }

        // The listener is set on each onCreate because a recreated activity is a new instance.
        chatController = contactFragment;
        chatController.setChatListener(this);

        //initialize presenter
        presenter = new InvitePresenterImpl();
        // Init takes no data, since this presenter's data type is Void.
        presenter.init(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
