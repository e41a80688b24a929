/*
 * Bottom-anchored dialog for meeting join requests, filled from arguments set through its Builder.
 * onViewCreated picks one of three layouts: a single name with the deny and approve buttons, a
 * name with a count, or two names. The last two show the bottom bar instead of the buttons. The
 * deny button, approve button and bottom bar share one click listener given to build, and
 * cancelling calls the optional CancelCallback.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

/**
 * It is used to show the knock in dialog
 */
public class KnockInDialog extends DialogFragment {
    private TextView messageView;
    private Button denyButton;
    private Button approveButton;
    private LinearLayout bottomLayout;
    private LinearLayout buttonLayout;
    /**
     * Shared by both buttons and the bottom bar, so it must tell them apart by view.
     */
    private View.OnClickListener clickListener;
    private CancelCallback cancelCallback;

    /**
     * Called when the dialog has been cancelled.
     *
     * @param dialog The dialog that was cancelled will be passed into the
     *               method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The callback is optional; when it is null, only the base cancel handling runs.
        if (cancelCallback != null)
            cancelCallback.onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title area and applies the framework's light Holo dialog theme.
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knock_in_meet_dlg, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Anchors the window at the bottom, full width and 144 dp tall, converted to pixels.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dipToPixels(getContext(), 144));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = (TextView) view.findViewById(R.id.tv_msg);
        denyButton = (Button) view.findViewById(R.id.btn_deny);
        approveButton = (Button) view.findViewById(R.id.btn_approve);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom);
        buttonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);

        // Missing arguments leave the layout's own text. Example: setMessage("guest") and
        // setCount(3) with no showApprove reads false, and a missing message2 counts as empty, so
        // the count message is shown with guest and 3. A missing count reads 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getBoolean("showApprove")) {
                String message = bundle.getString("message");
                showApproveMessage(message);
            } else {
                String message = bundle.getString("message");
                String message2 = bundle.getString("message2");
                if (TextUtils.isEmpty(message2)) {
                    int count = bundle.getInt("count");
                    showCountMessage(message, count);
                } else {
                    showTwoNameMessage(message, message2);
                }
            }
        }

        // A null listener leaves these views with no click handling.
        denyButton.setOnClickListener(clickListener);
        approveButton.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);

    }

    /**
     * Show the knock in message of approve
     *
     * @param name The guest name.
     */
    public void showApproveMessage(String name) {
        // Does nothing before the view exists, since messageView is still null then, and the text
        // is not kept for later.
        if (messageView != null) {
            messageView.setText(getString(R.string.Msg_waiting_join_your_meet, name));
            buttonLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show the knock in message with count
     *
     * @param name  One guest name.
     * @param count The count of knock in.
     */
    public void showCountMessage(String name, int count) {
        // Hides the approve and deny buttons and shows the bottom bar instead.
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            messageView.setText(BinderAppManager.getFormattedString(R.string.Msg_waiting_join, name, count));
        }
    }

    /**
     * Show the knock in message with two names
     *
     * @param name1 one guest name.
     * @param name2 another guest name.
     */
    public void showTwoNameMessage(String name1, String name2) {
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            messageView.setText(BinderAppManager.getFormattedString(R.string.x_and_x_want_to_join_your_meet, name1, name2));
        }
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface CancelCallback {
        void onCancel();
    }

    /**
     * The keys written here are the ones onViewCreated reads back.
     */
    public static class Builder {
        private Bundle args;

        public Builder() {
            args = new Bundle();
        }

        public Builder setCount(int count) {
            args.putInt("count", count);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString("message", message);
            return this;
        }

        public Builder setMessage2(String message2) {
            args.putString("message2", message2);
            return this;
        }

        /**
         * Passing a null Boolean throws on unboxing.
         */
        public Builder setShowApprove(Boolean showApprove) {
            args.putBoolean("showApprove", showApprove);
            return this;
        }

        /**
         * The listener and callback are set on the instance itself; only the texts, count and
         * approve flag travel in the arguments.
         */
        public KnockInDialog build(View.OnClickListener clickListener, CancelCallback cancelCallback) {
            KnockInDialog knockInDialog = new KnockInDialog();
            knockInDialog.setClickListener(clickListener);
            knockInDialog.setCancelCallback(cancelCallback);
            knockInDialog.setArguments(args);
            return knockInDialog;
        }
    }
}
