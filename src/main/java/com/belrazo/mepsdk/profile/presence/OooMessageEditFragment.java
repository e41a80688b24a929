/*
 * Edits the title and text of the message passed in the arguments, or starts a new one when none
 * is passed, and hands the save to OooMessagePresenterImpl. onCreate reads the message back from
 * the arguments. onViewCreated fills and wires the form and attaches the presenter, and
 * onDestroyView detaches it. The presenter closes the screen through close, which passes on to the
 * Listener. Subclasses change only the status that is saved, through getStatus.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.mepsdk.R;

/**
 * Adds or edits one saved out-of-office message (a status 400 template): its title and text.
 */
public class OooMessageEditFragment extends BaseFragment implements OooMessageView {

    public interface Listener {
        void onClose();
    }

    private Listener listener;
    private OooMessage message;
    private OooMessagePresenter presenter;
    private EditText titleInput;
    private EditText textInput;

    public static OooMessageEditFragment newInstance(OooMessage message) {
        return withMessage(new OooMessageEditFragment(), message);
    }

    /**
     * Generic so that subclasses build their own type with the same arguments. A null message
     * leaves out "message", so onCreate reads a null message and the form starts empty.
     */
    static <F extends OooMessageEditFragment> F withMessage(F fragment, OooMessage message) {
        Bundle args = new Bundle();
        if (message != null) {
            args.putBundle("message", message.toBundle());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The status a saved message gets.
     */
    protected int getStatus(OooMessage message) {
        return 400;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null both when there are no arguments and when the bundle has no "message" entry, as
        // fromBundle returns null for a missing bundle.
        message = getArguments() == null ? null : OooMessage.fromBundle(getArguments().getBundle("message"));
        presenter = new OooMessagePresenterImpl(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_edit_message);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> close());
        titleInput = view.findViewById(R.id.edit_message_title);
        textInput = view.findViewById(R.id.edit_message_text);
        if (message != null) {
            titleInput.setText(message.id);
            textInput.setText(message.text);
        }
        view.findViewById(R.id.btn_edit_message_save).setOnClickListener(v -> {
            String title = titleInput.getText().toString().trim();
            // An empty or all-whitespace title makes the tap do nothing, with no message shown;
            // the text may be empty.
            if (!TextUtils.isEmpty(title)) {
                // getStatus gets the message read in onCreate, or null for a new one.
                presenter.saveMessage(getStatus(message), title, textInput.getText().toString().trim());
            }
        });
        // Attached only after the inputs are found and the save button is wired; onDestroyView
        // detaches it again.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void close() {
        // Without a Listener, closing does nothing.
        if (listener != null) {
            listener.onClose();
        }
    }
}
