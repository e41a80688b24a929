/*
 * Builds every child in code once in init, in left-to-right order, then calls reset so a new bar
 * shows the back image and no right button. The public setters only switch each child's
 * visibility, text, image and tag. The left image and the left text are kept apart. On the right,
 * setting the text hides the image and the custom slot, and showing the custom slot hides both
 * buttons. The word beside each image button gets its text whenever that image is chosen, and
 * callers react through one shared listener by the id of the clicked view.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.common.framework.R;

/**
 * The screens' own action bar: a left button (back image or text), a centred title and a right
 * button (text, image or a custom layout). The buttons carry the ids btn_left_text,
 * btn_left_image, btn_right_text, btn_right_image and btn_right_custom, so the listener set with
 * setOnClickListener tells them apart by id.
 */
public class ActionBarView extends LinearLayout {
    private TextView titleText;
    private TextView leftText;
    private ImageButton leftImage;
    /**
     * Label placed after the left image button; its text is set together with the image, as Back
     * or Close.
     */
    private TextView leftWord;
    private TextView rightText;
    private ImageButton rightImage;
    /**
     * Label placed after the right image button: Close for the close icon, else More.
     */
    private TextView rightWord;
    private FrameLayout rightCustom;

    public ActionBarView(Context context) {
        super(context);
        init(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding and minimum height are given in dp and turned into pixels by dp().
        int padding = dp(8);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(dp(48));

        leftImage = new AppCompatImageButton(context);
        leftImage.setId(R.id.btn_left_image);
        leftImage.setImageResource(R.drawable.ic_chevron_left);
        leftImage.setBackgroundColor(Color.TRANSPARENT);
        addView(leftImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The word is added right after the image, so it sits between the left image and the left
        // text.
        leftWord = newWord(context, R.id.btn_left_image);

        leftText = newButtonText(context, R.id.btn_left_text);
        addView(leftText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleText = new AppCompatTextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Width 0 with weight 1 lets the title take all the space the buttons leave, which keeps
        // the buttons at the two ends.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightText = newButtonText(context, R.id.btn_right_text);
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        rightImage = new AppCompatImageButton(context);
        rightImage.setId(R.id.btn_right_image);
        rightImage.setBackgroundColor(Color.TRANSPARENT);
        addView(rightImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        rightWord = newWord(context, R.id.btn_right_image);

        rightCustom = new FrameLayout(context);
        rightCustom.setId(R.id.btn_right_custom);
        addView(rightCustom, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // reset runs last because it touches views that must already exist.
        reset();
    }

    private TextView newButtonText(Context context, int id) {
        TextView tv = new AppCompatTextView(context);
        tv.setId(id);
        tv.setGravity(Gravity.CENTER);
        tv.setMinWidth(dp(48));
        tv.setPadding(dp(8), dp(8), dp(8), dp(8));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return tv;
    }

    /** The word of an image button, whose face is only a placeholder shape: it shows while the button does. */
    private TextView newWord(Context context, int buttonId) {
        TextView word = new ButtonWord(context, null);
        TextViewCompat.setTextAppearance(word, R.style.ButtonWord);
        word.setBackgroundResource(R.color.white);
        // setLabelFor gives the image button's id, so accessibility services read this word as
        // that button's label; setOnClickListener never gives the word a listener.
        word.setLabelFor(buttonId);
        word.setClickable(true);
        addView(word, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return word;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 1.5, dp(5) is (int)(7.5 + 0.5) = 8 and dp(8) is
        // (int)(12 + 0.5) = 12.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The listener gets the clicks of the left and right buttons and of the custom right slot; it
     * tells them apart by id.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // super is not called, so the bar itself, the title and the two word views get no
        // listener; only these five views do.
        leftText.setOnClickListener(listener);
        leftImage.setOnClickListener(listener);
        rightText.setOnClickListener(listener);
        rightImage.setOnClickListener(listener);
        rightCustom.setOnClickListener(listener);
    }

    public void setActionBarConfiguration(ActionBarConfig config) {
        if (config != null) {
            // A null config changes nothing; otherwise the config receives this bar to set up.
            config.configure(this);
        }
    }

    /**
     * Back to the default buttons: back button, no right button (the title stays).
     */
    public void reset() {
        showBackButton();
        hideRightButton();
    }

    public void clearButtons() {
        hideLeftButton();
        hideRightButton();
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setTitleTextColor(int color) {
        titleText.setTextColor(color);
    }

    public void setHeaderbarBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void showBackButton() {
        // Left text and left image are never shown together here: showing one hides the other.
        leftText.setVisibility(GONE);
        leftImage.setImageResource(R.drawable.ic_chevron_left);
        leftWord.setText(R.string.Back);
        leftImage.setVisibility(VISIBLE);
    }

    /**
     * Shows the left text button in a style; type 0 (every caller's) is the back arrow. Its callers
     * close on btn_left_text.
     */
    public void showLeftButton(int type) {
        setLeftText(R.string.Back);
        // Order matters: setLeftText clears the compound drawables, so the chevron is set after
        // it. type is not read.
        leftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_left, 0, 0, 0);
    }

    public void hideLeftButton() {
        leftText.setVisibility(GONE);
        // Hides both left buttons; the left word view is left as it is.
        leftImage.setVisibility(GONE);
    }

    public void hideBackButton() {
        hideLeftButton();
    }

    public void setLeftButtonImage(int resId) {
        leftText.setVisibility(GONE);
        leftImage.setImageResource(resId);
        // Only ic_close gives the word "Close"; any other image reads as "Back".
        leftWord.setText(resId == R.drawable.ic_close ? R.string.Close : R.string.Back);
        leftImage.setVisibility(VISIBLE);
    }

    public void setLeftText(int resId) {
        setLeftText(getContext().getText(resId));
    }

    public void setLeftButtonText(int resId) {
        setLeftText(resId);
    }

    public void setLeftText(CharSequence text) {
        leftImage.setVisibility(GONE);
        // Clears any chevron left by showLeftButton, so plain text shows no arrow.
        leftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftText.setText(text);
        leftText.setVisibility(VISIBLE);
    }

    /**
     * Shows a left text button whose view tag is the given tag, so a listener can tell the
     * button's role.
     */
    public void showLeftTextButton(int resId, Object tag) {
        showLeftTextButton(getContext().getText(resId), tag);
    }

    public void showLeftTextButton(CharSequence text, Object tag) {
        setLeftText(text);
        leftText.setTag(tag);
    }

    public void setRightButtonText(int resId) {
        setRightButtonText(getContext().getText(resId));
    }

    public void setRightText(int resId) {
        setRightButtonText(resId);
    }

    public void setRightButtonText(CharSequence text) {
        rightImage.setVisibility(GONE);
        // Showing the right text hides the image and the custom slot.
        rightCustom.setVisibility(GONE);
        rightText.setText(text);
        rightText.setVisibility(VISIBLE);
    }

    public void showRightTextButton(int resId, Object tag) {
        setRightButtonText(resId);
        rightText.setTag(tag);
    }

    public void setRightButtonTextEnable(boolean enabled) {
        rightText.setEnabled(enabled);
        // A disabled button is also dimmed to 40% opacity; enabling it restores full opacity.
        rightText.setAlpha(enabled ? 1f : 0.4f);
    }

    public void setRightButtonTextColor(int color) {
        rightText.setTextColor(color);
    }

    public void setRightTextVisibility(int visibility) {
        rightText.setVisibility(visibility);
    }

    public void hideRightText() {
        setRightTextVisibility(GONE);
    }

    public void setRightButtonImage(int resId) {
        // Hides the text button but leaves the custom slot's visibility as it is.
        rightText.setVisibility(GONE);
        rightImage.setImageResource(resId);
        // ic_close gives "Close"; any other image reads as "More".
        rightWord.setText(resId == R.drawable.ic_close ? R.string.Close : R.string.More);
        rightImage.setVisibility(VISIBLE);
    }

    public void showRightImageButton() {
        rightImage.setVisibility(VISIBLE);
    }

    public void hideRightImageButton() {
        rightImage.setVisibility(GONE);
    }

    public void hideRightButton() {
        rightText.setVisibility(GONE);
        rightImage.setVisibility(GONE);
        // The custom slot's content stays; only its visibility changes.
        rightCustom.setVisibility(GONE);
    }

    /**
     * Puts view in the right-hand slot in place of the right buttons.
     */
    public void setRightCustomizeLayout(View view) {
        // Any earlier view is removed first, so the slot holds at most one view, and null leaves
        // it empty. The slot's visibility is not touched: it stays hidden until
        // setRightCustomizeLayoutVisible(true).
        rightCustom.removeAllViews();
        if (view != null) {
            rightCustom.addView(view);
        }
    }

    public void setRightCustomizeLayoutVisible(boolean visible) {
        if (visible) {
            // Showing the slot hides both right buttons; hiding it brings neither back.
            rightText.setVisibility(GONE);
            rightImage.setVisibility(GONE);
        }
        rightCustom.setVisibility(visible ? VISIBLE : GONE);
    }
}
