/*
 * Shows an editable project name and the participants' display names, both read from the fragment
 * arguments when the view is created. After every edit it reports whether the name is usable.
 * newInstance stores only the participants; the name comes from the optional "data" argument, and
 * getProjectName hands back the raw, untrimmed text.
 */
package com.belrazo.mepsdk.newchat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Names a new project; shows who will be in it. The argument "data" is the name typed before.
 */
public class ProjectNameFragment extends BaseFragment implements ProjectNameView {
    public static final String TAG = "ProjectNameFragment";

    private EditText nameEdit;
    private Listener listener;

    public static Fragment newInstance(List<ContactInfo> participants) {
        ProjectNameFragment fragment = new ProjectNameFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because the bundle stores parcelable lists only in that type;
        // any List is accepted.
        args.putParcelableArrayList("participants", new ArrayList<>(participants));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getProjectName() {
        // Before the view exists this gives an empty string rather than failing.
        return nameEdit == null ? "" : nameEdit.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_project_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEdit = (EditText) view.findViewById(R.id.project_name_edit);
        TextView participantsView = (TextView) view.findViewById(R.id.project_participants);
        Bundle args = getArguments();
        if (args != null) {
            // A missing "data" argument leaves the field empty. The text is set before the watcher
            // is added, so this prefill sends no validity report; the listener first hears after
            // the first edit.
            nameEdit.setText(args.getString("data", ""));
            List<ContactInfo> participants = args.getParcelableArrayList("participants");
            List<String> names = new ArrayList<>();
            if (participants != null) {
                for (ContactInfo info : participants) {
                    names.add(info.getDisplayName());
                }
            }
            // Names are joined with a comma and a space, e.g. Ann, Bo; no participants give an
            // empty line.
            participantsView.setText(TextUtils.join(", ", names));
        }
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Whitespace alone is invalid: "  " trims to empty and reports false, while "
                    // Q3 " reports true.
                    listener.onValidityChanged(!TextUtils.isEmpty(s.toString().trim()));
                }
            }
        });
    }
}
