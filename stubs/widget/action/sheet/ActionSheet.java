/*
 * Builder gathers the items, cancel title, listener and tag, and its show() attaches itself to a
 * new DialogFragment before showing it. onCreateDialog builds one padded TextView row per item
 * from that builder. An item click clears the canceled flag before dismissing, so onDismiss
 * reports false. The cancel row or an outside touch leaves the flag true.
 */
package widget.action.sheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.londatiga.android.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ActionSheet widget (a copied-in action sheet library, not served by the
 * registry): a sheet at the bottom of the screen with one row per ActionItem and a cancel row.
 * A row reports its action id to the listener; the listener also hears the dismissal.
 */
public class ActionSheet extends DialogFragment {
    private Builder builder;
    private boolean canceled = true;

    public interface ActionSheetListener {
        void onActionItemClick(ActionSheet sheet, int id);

        void onDismiss(ActionSheet sheet, boolean canceled);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (builder == null) {
            // Recreated by the system without its builder: nothing to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return dialog;
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final ActionItem item : builder.items) {
            layout.addView(row(item.getTitle(), v -> {
                canceled = false;
                dismissSheet();
                if (builder.listener != null) {
                    builder.listener.onActionItemClick(this, item.getActionId());
                }
            }));
        }
        TextView cancel = row(0, v -> dismissSheet());
        cancel.setText(builder.cancelTitle);
        layout.addView(cancel);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private TextView row(int title, View.OnClickListener listener) {
        TextView row = new TextView(getActivity());
        if (title != 0) {
            row.setText(title);
        }
        row.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(listener);
        return row;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (builder != null && builder.listener != null) {
            builder.listener.onDismiss(this, canceled);
        }
    }

    public void dismissSheet() {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    /** Collects the sheet's settings and shows it. */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private final List<ActionItem> items = new ArrayList<>();
        private CharSequence cancelTitle;
        private boolean cancelableOnTouchOutside = true;
        private ActionSheetListener listener;
        private String tag = "actionSheet";

        Builder(Context context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
            this.cancelTitle = context.getString(android.R.string.cancel);
        }

        public Builder setCancelButtonTitle(CharSequence title) {
            cancelTitle = title;
            return this;
        }

        public Builder setActionItems(List<ActionItem> actionItems) {
            items.clear();
            items.addAll(actionItems);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            sheet.builder = this;
            sheet.show(fragmentManager, tag);
            return sheet;
        }
    }
}
