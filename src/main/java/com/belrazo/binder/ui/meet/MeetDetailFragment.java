/*
 * Shows the details of the current live meeting (title, host, formatted ID, optional password and
 * link) and lets the user share them as text. All values come from the LiveMeetManager singleton
 * when the view is created, and the Board it returns is kept in meet for later use by the share
 * path. Tapping the share icon first asks the manager for dial-in entries for the meeting ID. The
 * list that is finally used goes to shareMeetingLink, which picks a message template based on
 * whether a default number and a password exist.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.common.util.ShareUtils;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.common.framework.R;
import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class MeetDetailFragment extends BaseFragment implements View.OnClickListener {
    public static final String  TAG = MeetDetailFragment.class.getSimpleName();
    private Toolbar toolbar;
    private ImageView shareButton;
    private TextView hostText;
    private TextView idText;
    private TextView passwordText;
    private TextView linkText;
    private LinearLayout passwordLayout;
    /**
     * Set in onViewCreated and read again in shareMeetingLink to decide whether the password goes
     * into the shared text.
     */
    private Board meet;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_meet_simple_detail, container, false);
        return mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            // The up/close arrow finishes the whole host activity; super is still called
            // afterwards, so the base class result is returned even after finishing.
            case android.R.id.home:
                getActivity().finish();

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.tool_bar);
        // The cast requires the host to be an AppCompatActivity; the null check covers a fragment
        // that is not attached.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
                // The options menu is enabled only when an action bar exists, so the home item
                // reaches onOptionsItemSelected only in that case.
                setHasOptionsMenu(true);
                actionBar.setTitle(LiveMeetManager.getInstance().getMeetTitle());
            }

        }

        hostText = view.findViewById(R.id.tv_host);
        idText = view.findViewById(R.id.tv_id);
        passwordText = view.findViewById(R.id.tv_password);
        linkText = view.findViewById(R.id.tv_link);
        passwordLayout = view.findViewById(R.id.password_layout);

        shareButton = view.findViewById(R.id.iv_meet_share);
        shareButton.setOnClickListener(this);

        // The ID is shown through the phone-number formatter, while the link below is shown as
        // returned.
        idText.setText(ConversationUtils.formatPhoneNumber(LiveMeetManager.getInstance().getMeetId()));
        // The Board read here is dereferenced at once for the owner name and password, so it must
        // be non-null when the view is built.
        meet = LiveMeetManager.getInstance().getBinder();
        hostText.setText(ContactNameUtils.getContactDisplayName(meet.getOwner()));

        // A null or empty password hides the whole row rather than showing a blank value.
        if (StringUtils.isEmpty(meet.getPassword())) {
            passwordLayout.setVisibility(View.GONE);
        } else {
            passwordLayout.setVisibility(View.VISIBLE);
            passwordText.setText(meet.getPassword());
        }

        linkText.setText(LiveMeetManager.getInstance().getMeetLink());
    }

    @Override
    public void onClick(View view) {
        // The request is asynchronous; both the success and the error callback end in
        // shareMeetingLink.
        LiveMeetManager.getInstance().getMeetTelConf(LiveMeetManager.getInstance().getMeetId(), new ResultCallback<List<MeetFile>>() {
            @Override
            public void onCompleted(List<MeetFile> meetFiles) {
                // A null or empty server result falls back to the numbers cached by the manager,
                // the same fallback used on error.
                if(meetFiles != null && meetFiles.size()>0){
                    shareMeetingLink(meetFiles);
                }else {
                    final List<MeetFile> phoneNumbers=LiveMeetManager.getInstance().getPhoneNumbers();
                    shareMeetingLink(phoneNumbers);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                final List<MeetFile> phoneNumbers=LiveMeetManager.getInstance().getPhoneNumbers();
                shareMeetingLink(phoneNumbers);
            }
        });

    }

    /**
     * Starts from the bare meeting link and replaces it with a formatted template for three of the
     * four combinations of default dial-in entry and password; with neither, only the link is
     * shared.
     */
    private void shareMeetingLink(List<MeetFile> phoneNumbers) {
        String shareMessage = LiveMeetManager.getInstance().getMeetLink();

        MeetFile phoneFile = null;
        if (phoneNumbers != null) {
            // Only the first entry flagged as default is used; if none is flagged, phoneFile stays
            // null and the message is built as if there were no dial-in numbers.
            for (MeetFile mf : phoneNumbers) {
                if (mf.isDefault()) {
                    phoneFile = mf;
                    break;
                }
            }
        }
        boolean isLinkWithPassword = false;
        // The password is included only when the meeting is marked protected and the password is
        // non-empty; a protected meeting with a blank password is treated as unprotected.
        if (meet != null && meet.isPasswordProtected() && !com.belrazo.isdk.util.StringUtils.isEmpty(meet.getPassword())) {
            isLinkWithPassword = true;
        }

        if (phoneFile != null && isLinkWithPassword) {
            // Five arguments fill the template in order: link, password, ID, dial-in line and
            // dial-in URL; for example a default entry labelled US with number 123 becomes the
            // dial-in line "US 123".
            shareMessage = String.format(BinderAppManager.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x),
                    LiveMeetManager.getInstance().getMeetLink(),
                    meet.getPassword(),
                    LiveMeetManager.getInstance().getMeetId(),
                    phoneFile.getLabel() + " " + phoneFile.getNumber(),
                    BinderAppManager.getInstance().getDialInUrl()
                    );
        } else if (phoneFile == null && isLinkWithPassword) {
            // Here the password comes before the link, so the argument order differs from the
            // other templates.
            shareMessage = String.format(BinderAppManager.getString(R.string.I_would_like_to_share_a_meeting_link_with_you),
                    meet.getPassword(),
                    LiveMeetManager.getInstance().getMeetLink());

        } else if (phoneFile != null && !isLinkWithPassword) {
            shareMessage = String.format(BinderAppManager.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers),
                    LiveMeetManager.getInstance().getMeetLink(),  LiveMeetManager.getInstance().getMeetId(),
                    phoneFile.getLabel() + " " + phoneFile.getNumber(),
                    BinderAppManager.getInstance().getDialInUrl()
                    );
        }

        // Skips sharing when no template applied and the manager's link is null or empty.
        if (!TextUtils.isEmpty(shareMessage)) {
            ShareUtils.shareText(shareMessage);
        }
    }

}
