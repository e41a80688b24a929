/*
 * Shows the signing status of each active signee of one signature file as a list of rows with an
 * avatar, a name and a status line chosen from the signee's status code. onCreate unpacks the file
 * and the user binder from the fragment arguments and passes the board and the file to the
 * presenter. onViewCreated then attaches this view and fills the adapter once from the file's
 * active signees. When the presenter reports the file removed, an alert naming the creator closes
 * the activity on dismiss, and the left action bar button also closes it.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BaseListFragment;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

/**
 * 展示签署对象的【签署状态】
 *
 */

public class SignatureStatusFragment extends BaseListFragment<SignatureStatusPresenter> implements
        ActionBarProvider, View.OnClickListener, SignatureStatusView {
    /**
     * Filled once in onViewCreated from the argument snapshot; nothing in this fragment refreshes
     * it later.
     */
    private SigneeAdapter adapter;
    /**
     * Built in onCreate from the "BinderFileVO" argument and read later by onViewCreated and the
     * action bar title, so it must be set before the view is created.
     */
    private SignatureFile signatureFile;
    /**
     * Resolved up front so the deletion alert can name the creator without looking it up again.
     */
    private String creatorName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before setBoard and init below, which both need a presenter to call.
        presenter = new SignatureStatusPresenterImpl();

        BinderFileVO binderFileVO = null;
        if (getArguments() != null) {
            binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFileVO.toSignatureFile();
            creatorName = ContactNameUtils.getTeamOrActorName(signatureFile.getCreator());
        }

        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            UserBinder userBinder = binderVO.toUserBinder();
            Board board = new Board();
            board.setObjectId(userBinder.getBoardId());
            // onCreate runs before onViewCreated, so the board is stored before attachView hands
            // it to the interactor; only the board's object id is filled in.
            presenter.setBoard(board);
        }

        if (binderFileVO != null) {
            // Gives the presenter the file that removal events are matched against.
            presenter.init(binderFileVO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_sign_status, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching starts the subscription, so showFileDeleted may be called from this point on.
        presenter.attachView(this);

        adapter = new SigneeAdapter(getContext());
        // Only active signees are listed, taken from the argument data rather than from the
        // subscription.
        adapter.addAll(signatureFile.getActiveSignees());
        setListAdapter(adapter);
    }

    @Override
    public void showFileDeleted() {
        // The creator's name fills the file_has_deleted message, and dismissing the alert finishes
        // the activity so the screen does not stay open on a removed file.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName),
                R.string.OK, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDismiss() {
                        closeActivity();
                    }
                });
    }

    private void closeActivity() {
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            closeActivity();
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isLandscape) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The title is the file's name, and the right button is hidden.
                actionBarView.setTitle(signatureFile.getName());
                actionBarView.showLeftButton(
                        0);
                actionBarView.hideRightButton();
            }
        };
    }

    /**
     * newView stores a SigneeViewHolder as the view's tag and bindView reads it back, so every
     * view passed to bindView must have been created by newView.
     */
    private static class SigneeAdapter extends ThreadSafeListAdapter<SignatureSigner> {
        public SigneeAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            SignatureSigner signatureSigner = getItem(position);
            SigneeViewHolder viewHolder = (SigneeViewHolder) view.getTag();
            viewHolder.bind(signatureSigner);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            SigneeViewHolder viewHolder = new SigneeViewHolder();
            // Inflated with no parent, so the row is not attached here; the list attaches it.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_signee_item, null);

            viewHolder.avatar = view.findViewById(R.id.iv_icon);
            viewHolder.nameView = view.findViewById(R.id.tv_name);
            viewHolder.subtitleView = view.findViewById(R.id.tv_sub_title);
            viewHolder.declineReasonView = view.findViewById(R.id.tv_decline_reason);
            viewHolder.statusView = view.findViewById(R.id.tv_status);

            view.setTag(viewHolder);
            return view;
        }

        /**
         * Caches the row's child views so that binding a recycled row needs no further lookups.
         */
        private static class SigneeViewHolder {
            MXAvatarImageView avatar;
            TextView nameView;
            TextView subtitleView;
            TextView declineReasonView;
            TextView statusView;

            void bind(SignatureSigner signatureSigner) {
                // 头像
                avatar.setShapeType(0);
                avatar.setAvatar(AvatarUtils.getAvatarPath(signatureSigner.getActor()),
                        ContactNameUtils.getInitialsOrDefault(signatureSigner.getActor()));

                // 名字
                nameView.setText(ContactNameUtils.getNameOrDefault(signatureSigner.getActor()));

                // Both lines are hidden first because rows are reused; without this, a row that
                // last showed a decline would keep its subtitle and reason visible.
                subtitleView.setVisibility(View.GONE);
                declineReasonView.setVisibility(View.GONE);
                switch (signatureSigner.getStatus()) {
                    case 0:
                        statusView.setText(R.string.VOID);
                        break;
                    case 1:
                        statusView.setText(R.string.WAITING_TO_SIGN);
                        break;
                    case 2:
                        // For status 2 the text depends on who the signee is: YOUR_TURN when the
                        // actor is the current user, otherwise SIGNING.
                        if (signatureSigner.getActor().isMyself()) {
                            statusView.setText(R.string.YOUR_TURN);
                        } else {
                            statusView.setText(R.string.SIGNING);
                        }
                        break;
                    case 5:
                        statusView.setText(R.string.CANCELED);
                        break;
                    case 4:
                        statusView.setText(R.string.Signed);
                        subtitleView.setVisibility(View.VISIBLE);
                        // The subtitle joins the Signed text, one space and the relative update
                        // time.
                        String subtitleText = statusView.getContext().getString(R.string.Signed) + " " + AppUtils.formatRelativeDateTime(subtitleView.getContext(), signatureSigner.getUpdatedTime());
                        subtitleView.setText(subtitleText);
                        break;
                    case 3:
                        statusView.setText(R.string.DECLINED);
                        subtitleView.setVisibility(View.VISIBLE);
                        declineReasonView.setVisibility(View.VISIBLE);
                        // For a decline the subtitle joins Declined_to_sign, two spaces and the
                        // relative update time, and the reason line is shown below it.
                        String subtitleText2 = statusView.getContext().getString(R.string.Declined_to_sign) + "  " + AppUtils.formatRelativeDateTime(subtitleView.getContext(), signatureSigner.getUpdatedTime());
                        subtitleView.setText(subtitleText2);
                        if (!TextUtils.isEmpty(signatureSigner.getDeclineReason())) {
                            // The reason is wrapped in double quotes, so a reason of Wrong date
                            // displays as "Wrong date". A null or empty reason hides the line
                            // instead.
                            declineReasonView.setText(String.format("\"%s\"", signatureSigner.getDeclineReason()));
                        } else {
                            declineReasonView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }
}
