/*
 * Builds the popup's content in code once, in the private constructor reached through create.
 * After that it only shows or hides that same window, centred over the activity's decor view.
 */
package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * The "recording" indicator shown in the middle of the screen while the user holds the talk
 * button.
 */
public class VoiceRecordPopup {
    private final Activity activity;
    private final PopupWindow popup;

    private VoiceRecordPopup(Activity activity) {
        this.activity = activity;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // The padding is 24dp in pixels, for example 48px at density 2.0.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        // An alpha of 0xCC makes the dark grey box about 80% opaque.
        content.setBackgroundColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setText(R.string.Slide_up_to_cancel);
        content.addView(label);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window's own background is transparent, so only the content's grey box shows.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static VoiceRecordPopup create(Activity activity) {
        return new VoiceRecordPopup(activity);
    }

    public void show() {
        // Checking isShowing keeps repeated calls from showing the window twice, and nothing is
        // shown once the activity is finishing.
        if (!popup.isShowing() && !activity.isFinishing()) {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    public void dismiss() {
        // The check makes dismiss a no-op when the popup is not showing, so it can be called at
        // any time.
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
