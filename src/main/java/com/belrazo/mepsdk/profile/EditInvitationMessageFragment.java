/*
 * Edits the invitation message, with a toolbar Save item that is enabled only while the text
 * differs from the loaded value. The presenter is created in onCreate and attached at the end of
 * onViewCreated; it then pushes the stored message into showInvitationMessage, which records it as
 * originalMessage. After that, every keystroke passes through updateSaveState, which adjusts the
 * hint, focus and Save state. Save sends the trimmed text to the presenter and closes the
 * activity; Up closes it without saving.
 */
package com.belrazo.mepsdk.profile;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.R;

public class EditInvitationMessageFragment extends BaseFragment implements InvitationMessageView {

    private EditText messageEditText;
    private String originalMessage;
    private MenuItem saveMenuItem;
    /**
     * The LightingColorFilter multiplies the RGB channels by zero and adds mxGrey08, so every icon
     * pixel turns that grey while keeping its alpha. It reads the app context when the fragment is
     * constructed, so that context must already be available then.
     */
    private ColorFilter disabledIconFilter = new LightingColorFilter(0xFF000000, ContextCompat.getColor(BinderAppManager.getAppContext(), R.color.mxGrey08));
    private InvitationMessagePresenter presenter;

    /**
     * Does nothing until onCreateOptionsMenu has stored the Save item, so text events that arrive
     * before the menu exists change no state.
     */
    private void setSaveEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enabled);
            saveMenuItem.getIcon().setColorFilter(enabled ? ThemeManager.getInstance().getThemeColorFilter() : disabledIconFilter);
        }
    }

    private void updateSaveState(String contentText, boolean textChanged) {
        // True only for non-null text that is blank after trimming; for example, "   " counts as
        // empty. Null counts as not empty, so it clears the hint.
        final boolean contentEmpty = contentText == null ? false : TextUtils.isEmpty(contentText.trim());
        // Empty content pulls focus into the editor and shows the welcome text as a placeholder.
        // Any real text clears the hint so it does not linger.
        if (contentEmpty) {
            if (!messageEditText.hasFocus()) {
                messageEditText.requestFocus();
            }
            messageEditText.setHint(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        } else {
            messageEditText.setHint("");
        }

        // For a text change, Save is enabled exactly when the text differs from the original. With
        // original "Hi", typing "Hi!" enables it and deleting back to "Hi" disables it again.
        // Without a change (menu creation), the code only ever disables: when the original is
        // empty or equals the current text. Otherwise it leaves the item's state as it was.
        if (textChanged) {
            setSaveEnabled(!TextUtils.equals(originalMessage, contentText));
        } else if (TextUtils.isEmpty(originalMessage) || TextUtils.equals(originalMessage, contentText)) {
            setSaveEnabled(false);
        }
    }

    @Override
    public void showInvitationMessage(String message) {
        // The original must be stored before setText. setText fires the watcher, and
        // updateSaveState then compares the new text with originalMessage; with the order
        // reversed, a freshly loaded message would enable Save.
        this.originalMessage = message;
        messageEditText.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onViewCreated attaches it and before onDestroy cleans
        // it up.
        presenter = new InvitationMessagePresenterImpl();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor_toolbar, menu);
        saveMenuItem = menu.findItem(R.id.editor_toolbar_save);
        // The menu can be built after the message has loaded, so the Save state is recomputed from
        // the editor's current text once the item exists.
        updateSaveState(messageEditText.getText().toString(), false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_invitation_message, container, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the activity directly and discards any unsaved edit.
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;

        } else if (id == R.id.editor_toolbar_save) {
            // The text is trimmed before saving, and the activity finishes right after the call
            // without waiting for any result from the presenter.
            presenter.saveInvitationMessage(messageEditText.getText().toString().trim());
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        TextView hint = (TextView)view.findViewById(R.id.edit_invitation_msg_hint);
        hint.setText(R.string.This_message_is_automatically_sent_to_new_clients_when_you_invite_them);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.edit_invitation_msg_toolbar);
        if (activity != null) {
            // The layout toolbar becomes the support action bar with the Up arrow enabled. Without
            // an activity this setup is skipped.
            activity.setSupportActionBar(toolbar);
            // Enable the Up button
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Needed for onCreateOptionsMenu to run, which is the only place saveMenuItem gets
        // assigned.
        setHasOptionsMenu(true);

        messageEditText = (EditText)view.findViewById(R.id.edit_invitation_msg_content);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is passed on as a change, so Save tracks the text on each keystroke.
                updateSaveState(s.toString(), true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Attached only after the editor and its watcher exist, because attachView calls
        // showInvitationMessage straight away.
        presenter.attachView(this);
    }
}
