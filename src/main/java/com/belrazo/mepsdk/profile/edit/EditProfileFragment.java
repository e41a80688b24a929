/*
 * Fills four text fields from the session's current user when the view is created. On Save it
 * sends their trimmed values to updateProfile as a map keyed first_name, last_name, title and
 * phone_number. A progress indicator covers the request. Success refreshes the session's user
 * listeners before telling this screen's listener, and failure shows the server's message and
 * leaves the form as typed.
 */
package com.belrazo.mepsdk.profile.edit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the signed-in user's own first and last name, job title and phone number; Save sends the
 * fields to the server (UPDATE_USER), then the session's listeners and this one hear of the save
 * (the profile screens redraw) and it goes back.
 */
public class EditProfileFragment extends BaseFragment {

    public interface EditProfileListener {
        void onProfileSaved();

        void onNavigateBack();
    }

    /**
     * May stay null; every call through it is guarded, so navigation and the saved notice are then
     * skipped.
     */
    private EditProfileListener listener;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText titleInput;
    private EditText phoneInput;

    public void setListener(EditProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_edit_profile);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> {
            if (listener != null) {
                listener.onNavigateBack();
            }
        });
        firstNameInput = view.findViewById(R.id.edit_profile_first_name);
        lastNameInput = view.findViewById(R.id.edit_profile_last_name);
        titleInput = view.findViewById(R.id.edit_profile_title);
        phoneInput = view.findViewById(R.id.edit_profile_phone);
        OrgMember me = SessionManager.getInstance().getCurrentUser();
        // With no signed-in user the fields stay empty, and Save would send four empty strings.
        if (me != null) {
            firstNameInput.setText(me.getFirstName());
            lastNameInput.setText(me.getLastName());
            titleInput.setText(me.getTitle());
            phoneInput.setText(me.getPhoneNumber());
        }
        view.findViewById(R.id.btn_edit_profile_save).setOnClickListener(v -> save());
    }

    private void save() {
        // Every key is always put in the map, even for a blank field, so clearing a field sends an
        // empty value for it.
        Map<String, String> info = new HashMap<>();
        info.put("first_name", firstNameInput.getText().toString().trim());
        info.put("last_name", lastNameInput.getText().toString().trim());
        info.put("title", titleInput.getText().toString().trim());
        info.put("phone_number", phoneInput.getText().toString().trim());
        showProgress();
        new FileInteractor2().updateProfile(info, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                // Runs before the listener, so the session's other listeners see the change before
                // this screen leaves.
                SessionManager.getInstance().notifyUserChanged();
                if (listener != null) {
                    listener.onProfileSaved();
                    // Saved comes before back, so the receiver can refresh while this fragment is
                    // still shown.
                    listener.onNavigateBack();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress();
                // No navigation on failure; the typed values remain for another try.
                showError(errorMessage);
            }
        });
    }
}
