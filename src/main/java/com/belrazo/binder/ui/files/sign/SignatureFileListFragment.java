/*
 * Lists the binder's signature files, most recently updated first, and each row has Sign and
 * Decline buttons. onCreate gives a SignaturePresenter the UserBinderVO from the arguments.
 * onViewCreated installs the adapter and then attaches the view, after which the presenter pushes
 * rows through setListItems. For a file with status 20, Decline opens DeclineReasonFragment for a
 * result and keeps the file in selectedFile, and onActivityResult passes that file and the typed
 * reason to declineFile. Sign dispatches by status to signFileWithInitials or signFile, then
 * finishes the activity. creatorName is refreshed on each row action or item click and names the
 * creator in any deletion alert.
 */
package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BaseListFragment;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.Comparator;
import java.util.List;

public class SignatureFileListFragment extends BaseListFragment<SignatureFileListPresenter>
        implements SignatureView, ActionBarProvider, View.OnClickListener {


    private SignatureFileAdapter adapter;
    /**
     * Sorts by updated time, newest first: for times 5 and 9, compare(5, 9) returns 1, so the file
     * updated at 9 comes first. Comparing the values instead of subtracting them keeps the result
     * within int range for any pair of long times.
     */
    private Comparator<SignatureFile> updatedTimeComparator = new Comparator<SignatureFile>() {
        @Override
        public int compare(SignatureFile o1, SignatureFile o2) {
            long time1 = o1.getUpdatedTime();
            long time2 = o2.getUpdatedTime();
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Remembered across the decline screen so onActivityResult knows which file the returned
     * reason belongs to.
     */
    private SignatureFile selectedFile;

    /**
     * Creator name of the file last acted on, shown by showFileDeleted.
     */
    private String creatorName;

    @Override
    public ActionBarConfig createActionBarConfig(boolean isTabletMode) {

        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Documents_to_Sign);
                actionBarView.setRightButtonText(R.string.Close);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean isTabletMode) {
        return createActionBarConfig(isTabletMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // Close
            UiUtils.finishActivity(getActivity());
        }
    }

    /**
     * Finishes the hosting activity directly, whereas the action-bar close goes through
     * UiUtils.finishActivity.
     */
    public void close() {
        getActivity().finish();
    }

    private void onDeclineClicked(SignatureFile signatureFile) {
        // Status 20 asks for a reason on a separate screen, status 10 opens the file through
        // viewFile instead, and any other status does nothing.
        if (signatureFile.getStatus() == 20) {
            selectedFile = signatureFile;
            if (presenter != null) {
                // Copies this fragment's own arguments, so the decline screen also receives them,
                // then adds the file and a wrapped BinderObjectVO built from the presenter's
                // board.
                Bundle newBundle = new Bundle(getArguments());
                newBundle.putParcelable("KEY_SIGN_FILE", signatureFile);
                BinderObjectVO bObj = new BinderObjectVO();
                bObj.copyFrom(presenter.getBoard());
                newBundle.putParcelable("BinderObjectVO", Parcels.wrap(bObj));
                // Request code 125 is the value onActivityResult matches to pick up the reason.
                UiUtils.startFragmentForResult(getActivity(), this, 125,
                        ActivityNavigator.getActivityClass(8), DeclineReasonFragment.class.getName(), newBundle);
            }
        } else if (signatureFile.getStatus() == 10) {
            if (presenter != null) {
                presenter.viewFile(signatureFile);
            }
        }
    }

    /**
     * Status 20 signs with initials and status 10 signs normally. The activity is closed
     * afterwards regardless of status, even when the presenter is null.
     */
    private void onSignClicked(SignatureFile signatureFile) {
        if (presenter != null) {
            if (signatureFile.getStatus() == 20) {
                presenter.signFileWithInitials(signatureFile);
            } else if (signatureFile.getStatus() == 10) {
                presenter.signFile(signatureFile);
            }
        }
        close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new SignaturePresenter();

        UserBinderVO userBinderVO = null;
        if (getArguments() != null) {
            userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        }

        // Without a UserBinderVO argument, the presenter is given no binder.
        if (userBinderVO != null) {
            presenter.attachBinder(userBinderVO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_sign_file_list, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SignatureFileAdapter(getContext());
        setListAdapter(adapter);
        // Attached after the adapter is set because setListItems drops items while the adapter is
        // still null.
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<SignatureFile> items) {
        // A null list or a missing adapter leaves the current rows unchanged. Otherwise the rows
        // are fully replaced and sorted newest first.
        if (items != null && adapter != null) {
            adapter.clear();
            adapter.addAll(items);
            adapter.sort(updatedTimeComparator);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SignatureFile signFile = adapter.getItem(position);
        if (signFile != null) {
            // Records the creator for a possible deletion alert, then opens the file view for this
            // board, passing false as the last argument.
            this.creatorName = ContactNameUtils.getTeamOrActorName(signFile.getCreator());
            ActivityNavigator.navigateToViewSignatureFile(getContext(), presenter.getBoard(), signFile, false);
        }
    }

    @Override
    public void showFileDeleted() {
        // Unlike the decline screen, dismissing this alert leaves the list open.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName),
                R.string.OK, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDismiss() {
                    }
                });
    }

    @Override
    public void showSignPage(Board board, SignatureFile sigFile) {
        // Gives the sign screen the board and a file VO that carries the file's object id and item
        // id, both wrapped with Parceler. The screen is started from the application context.
        BinderObjectVO binderObject = new BinderObjectVO();
        binderObject.copyFrom(board);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(sigFile.getObjectId());
        binderFileVO.setItemId(sigFile.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObject));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        UiUtils.startFragment(BinderAppManager.getAppContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle);
    }

    @Override
    public void showFileDetail(Board board, SignatureFile sigFile) {
        ActivityNavigator.navigateToContinuePrepareSignAtFile2(getContext(), board, sigFile, false);
    }

    @Override
    public void showDeclineFailed() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 125 declines a file; a cancel returns no result, so nothing
        // happens. The reason comes from the KEY_DECLINE_REASON extra set by
        // DeclineReasonFragment.
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK) {
                final String reason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    presenter.declineFile(selectedFile, reason);
                }
            }
        }
    }

    /**
     * An inner class, so its view holders can reach the fragment's presenter, creatorName and
     * click handlers.
     */
    private class SignatureFileAdapter extends ThreadSafeListAdapter<SignatureFile> {

        public SignatureFileAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        protected View newView(Context ctx, int position, ViewGroup parent, int resource) {
            SignatureFileViewHolder viewHolder = new SignatureFileViewHolder();
            View itemView = LayoutInflater.from(ctx).inflate(R.layout.layout_sign_file_list_item, null);
            viewHolder.declineButton = (Button) itemView.findViewById(R.id.btn_decline);
            viewHolder.signButton = (Button) itemView.findViewById(R.id.btn_sign);
            viewHolder.fileName = (TextView) itemView.findViewById(R.id.tv_file_name);
            // The holder is stored in the row view's tag, so bindView on a recycled row reuses the
            // same view references.
            itemView.setTag(viewHolder);
            return itemView;
        }

        @Override
        protected void bindView(View view, Context ctx, int position) {
            SignatureFile signFile = getItem(position);
            SignatureFileViewHolder viewHolder = (SignatureFileViewHolder) view.getTag();
            viewHolder.bind(signFile);
        }

        private class SignatureFileViewHolder implements View.OnClickListener {

            Button declineButton;
            Button signButton;
            TextView fileName;

            void bind(SignatureFile file) {
                // When the binder is inactive, both buttons are disabled, the decline text turns
                // grey and the click listeners are removed; otherwise the decline text uses the
                // danger colour.
                boolean isBinderInactive = presenter.getBoard().isInactive();
                this.fileName.setText(file.getName());
                // Each button carries the bound file as its tag, which onClick reads back;
                // rebinding a recycled row replaces the tag with the new file.
                this.signButton.setTag(file);
                this.declineButton.setTag(file);
                signButton.setEnabled(!isBinderInactive);
                declineButton.setEnabled(!isBinderInactive);
                declineButton.setTextColor(getContext2().getResources().getColor(isBinderInactive ? R.color.mxGrey20 : R.color.mxColorDanger));

                this.declineButton.setOnClickListener(isBinderInactive ? null : this);
                this.signButton.setOnClickListener(isBinderInactive ? null : this);

                this.signButton.setText(R.string.SIGN);
                this.declineButton.setText(R.string.Decline);
            }

            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                // When offline, the tap is ignored.
                if (AppUtils.checkOnlineStatus(context)) {
                } else {
                    return;
                }

                int id = v.getId();
                // Both branches set creatorName before acting, so a deletion alert raised during
                // the action can name the file's creator.
                if (id == R.id.btn_sign) {
                    SignatureFile signFile = (SignatureFile) signButton.getTag();
                    creatorName = ContactNameUtils.getTeamOrActorName(signFile.getCreator());
                    onSignClicked(signFile);
                } else if (id == R.id.btn_decline) {
                    SignatureFile signFile = (SignatureFile) declineButton.getTag();
                    creatorName = ContactNameUtils.getTeamOrActorName(signFile.getCreator());
                    onDeclineClicked(signFile);
                }
            }
        }
    }

}
