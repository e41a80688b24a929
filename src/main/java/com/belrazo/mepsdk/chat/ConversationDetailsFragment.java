/*
 * Shows a client's contact card and resends their invitation through an AddContactPresenter, which
 * onCreate sets up with the binder from the "UserBinderVO" argument. onViewCreated finds the
 * views, shows the email and phone fields only where the presenter enables them, and attaches this
 * view last, after every view that showCardInfo writes to has been found. Save shows progress and
 * hands the trimmed fields to saveCardInfo; the outcome callbacks hide that progress again. The
 * view is detached in onDestroyView and the presenter cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

/**
 * The add-contact card of a client conversation (argument "UserBinderVO"), opened from the chat
 * settings' pending-client banner: the client's email or phone number is saved and the invitation
 * sent again. The screen finishes with RESULT_OK and "isSuccess" once the invitation is sent.
 */
public class ConversationDetailsFragment extends BaseFragment implements AddContactContract.View, View.OnClickListener {

    /**
     * Created and set up in onCreate, so it outlives the view: it is detached in onDestroyView and
     * cleaned up in onDestroy.
     */
    private AddContactContract.Presenter presenter;
    private MXCoverView avatarView;
    private TextView nameView;
    private EditText emailEdit;
    private EditText phoneEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parceler wraps the VO, and the arguments are used without a null check, so the fragment
        // needs the "UserBinderVO" argument to start.
        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        UserBinder binder = vo.toUserBinder();
        presenter = new AddContactPresenter();
        presenter.setup(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.conversation_details_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this);
        avatarView = (MXCoverView) view.findViewById(R.id.conversation_details_avatar);
        nameView = (TextView) view.findViewById(R.id.conversation_details_name);
        emailEdit = (EditText) view.findViewById(R.id.conversation_details_email);
        phoneEdit = (EditText) view.findViewById(R.id.conversation_details_phone);
        // A hidden field still exists, so onClick reads both fields either way; the email flag is
        // also passed on to saveCardInfo.
        emailEdit.setVisibility(presenter.isEmailEnabled() ? View.VISIBLE : View.GONE);
        phoneEdit.setVisibility(presenter.isPhoneEnabled() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_conversation_details_save).setOnClickListener(this);
        // Attached after the views are found, since showCardInfo writes into avatarView, nameView
        // and both fields.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Detached before the view goes, so the presenter stops calling into views of a destroyed
        // layout.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The toolbar's close icon and the save button share this listener; any view but save
        // closes the screen.
        if (v.getId() == R.id.btn_conversation_details_save) {
            showProgress();
            presenter.saveCardInfo(presenter.isEmailEnabled(), emailEdit.getText().toString().trim(),
                    phoneEdit.getText().toString().trim());
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void showCardInfo(Board binder, UserRelation relation) {
        // Without a relation only the board's name is set; the avatar and both fields keep what
        // they had.
        if (relation != null) {
            AvatarBinder.bindAvatar(avatarView, relation, false);
            nameView.setText(ContactNameUtils.getDisplayName(relation));
            emailEdit.setText(relation.getEmail());
            phoneEdit.setText(relation.getPhoneNumber());
        } else {
            nameView.setText(binder.getName());
        }
    }

    @Override
    public void onInvitationSent(boolean sent) {
        hideProgress();
        Activity activity = getActivity();
        if (activity != null) {
            Intent data = new Intent();
            // RESULT_OK is set whether or not the invitation went out; the caller reads
            // "isSuccess" for the outcome.
            data.putExtra("isSuccess", sent);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void showError(int errorCode) {
        hideProgress();
        // The error code is not shown: every code gives the same generic message.
        showError(getString(R.string.Something_went_wrong));
    }

    @Override
    public void onOrgMemberFoundByEmail(OrgUser member) {
        hideProgress();
        // An existing contact with this email gets an alert, and the screen stays open so the
        // input can be changed.
        MXAlertDialog.showAlert(getActivity(), getString(R.string.This_user_already_exists_in_your_contacts), null);
    }

    @Override
    public void onOrgMemberFoundByPhone(OrgUser member) {
        // A phone match is handled exactly as an email match.
        onOrgMemberFoundByEmail(member);
    }
}
