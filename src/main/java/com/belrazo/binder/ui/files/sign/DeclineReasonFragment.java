/*
 * Screen where the user types a reason for declining a signature file. onCreate reads the file and
 * the binder from the arguments and hands both to a DeclineReasonPresenterImpl. onViewCreated then
 * attaches the view so the presenter can call showFileDeleted. When online, the right action-bar
 * button returns the reason text, together with the file and binder parcelables as they arrived,
 * to the caller with RESULT_OK. Cancel finishes without setting a result. If the file is removed
 * while the screen is open, an alert naming its creator closes the activity once dismissed.
 */
package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class DeclineReasonFragment extends BasePresenterFragment<DeclineReasonPresenter>
        implements ActionBarProvider, View.OnClickListener, DeclineReasonView {

    /**
     * Read from the KEY_SIGN_FILE argument; its name becomes the action-bar title and the
     * presenter watches it for removal.
     */
    private SignatureFile signatureFile;
    private EditText reasonEditText;
    /**
     * Team or actor name of the file's creator, used in the deletion alert; it stays null when no
     * file was passed.
     */
    private String creatorName;

    @Override
    public void showFileDeleted() {
        // The activity closes only after the user dismisses the alert.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName),
                R.string.OK, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDismiss() {
                        UiUtils.finishActivity(getActivity());
                    }
                });
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean isTabletMode) {

        // The title is read from signatureFile, so that file must be set by the time the action
        // bar is configured.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(signatureFile.getName());
                actionBarView.setLeftButtonText(R.string.Cancel);
                actionBarView.setRightButtonText(R.string.Decline);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean isTabletMode) {
        return createActionBarConfig(isTabletMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Cancel
            UiUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            final Context context = getContext();
            // When offline the click is ignored and the screen stays open.
            if (AppUtils.checkOnlineStatus(context)) {
            } else {
                return;
            }

            // Decline
            Intent data = new Intent();
            // The calling list fragment reads this KEY_DECLINE_REASON extra in onActivityResult,
            // so the key names must match on both sides.
            data.putExtra("KEY_DECLINE_REASON", reasonEditText.getText().toString());
            data.putExtra("BinderObjectVO", (Parcelable) getArguments().getParcelable("BinderObjectVO"));
            data.putExtra("KEY_SIGN_FILE", (Parcelable) getArguments().getParcelable("KEY_SIGN_FILE"));
            getActivity().setResult(Activity.RESULT_OK, data);
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before attachBinder and setSignatureFile are called below and
        // before attachView in onViewCreated.
        presenter = new DeclineReasonPresenterImpl();
        signatureFile = getArguments().getParcelable("KEY_SIGN_FILE");
        if (signatureFile != null) {
            this.creatorName = ContactNameUtils.getTeamOrActorName(signatureFile.getCreator());
        }

        BinderObjectVO binderObjectVO = null;
        if (getArguments() != null) {
            // The binder argument is a Parceler wrapper, so it is unwrapped here rather than read
            // as a plain Parcelable.
            binderObjectVO = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        }

        // Without a binder the presenter is given neither a binder nor the file.
        if (binderObjectVO != null) {
            presenter.attachBinder(binderObjectVO);
            presenter.setSignatureFile(signatureFile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_decline_reason, container, false);
        return root;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reasonEditText = (EditText) view.findViewById(R.id.et_reason);
        TextView tvMaxCharacters = (TextView) view.findViewById(R.id.tv_max_characters);

        // The limit of 100 is formatted into the hint text shown under the field.
        int maxCharacters = 100;
        String maxCharactersText = BinderAppManager.getFormattedString(R.string.Max_number_characters, maxCharacters);
        tvMaxCharacters.setText(maxCharactersText);
        // Attached last, once the view exists, so a later showFileDeleted has a view to act on.
        presenter.attachView(this);
    }
}
