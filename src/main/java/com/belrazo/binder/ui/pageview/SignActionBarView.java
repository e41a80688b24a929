/*
 * A themed action bar for the signing screens, with a left button, a right button, a bookmark icon
 * and two titles. Each side has a text button and an image button, and the show and set methods
 * swap which of the two is visible. Colours come from ThemeManager once, in initViews, and the
 * choice between the customised and default palettes is made again when the right button is
 * re-enabled. textMode and imageMode remember which right control is current, so hideRightButtons
 * and showRightButtons can toggle only that one. One click listener can be fanned out to every
 * control, and narrower listeners can be set on the titles.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.common.framework.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class SignActionBarView extends LinearLayout {
    private ImageButton leftImageButton;
    private Button leftTextButton;
    private ImageButton rightImageButton;
    private Button rightTextButton;
    private BrandingStateImageView bookmarkView;
    private TextView titleView;
    private TextView signingTitleView;
    private View signTitleContainer;
    private View rootView;
    /**
     * Both flags start false, so hideRightButtons and showRightButtons do nothing until a
     * showBoldRightText, showRegularRightText or showRightImage call has set one of them.
     */
    private boolean textMode;
    private boolean imageMode;

    public SignActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // inflate with a non-null root attaches the layout to this view and returns this view.
        // rootView is therefore the bar itself, and the background colour set below covers the
        // whole bar.
        rootView = LayoutInflater.from(context).inflate(R.layout.sign_action_bar, this);
        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        titleView = (TextView) rootView.findViewById(R.id.tv_signed_title);
        signingTitleView = (TextView) rootView.findViewById(R.id.tv_signing_title);
        // Together with horizontal scrolling and a single line set below, a long title stays on
        // one line and ends in an ellipsis.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        bookmarkView = (BrandingStateImageView) rootView.findViewById(R.id.iv_flow_book_mark);
        CalligraphyUtils.applyFontToTextView(context, titleView, "fonts/ProximaNova-Bold.otf");
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);
        signTitleContainer = rootView.findViewById(R.id.sign_title_container);
        // apply theme
        rootView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor());
        // The customised branch takes text and icon colours from the action bar palette, and the
        // other branch takes the defaults. setRightEnabled repeats this choice when it re-enables
        // the right text button, so both places must change together.
        if (ThemeManager.getInstance().isActionBarColorCustomized()) {
            leftTextButton.setTextColor(ThemeManager.getInstance().getActionBarTextColor());
            leftImageButton.setColorFilter(ThemeManager.getInstance().getActionBarIconColor());
            rightTextButton.setTextColor(ThemeManager.getInstance().getActionBarTextColor());
            rightImageButton.setColorFilter(ThemeManager.getInstance().getActionBarIconColor());
            titleView.setTextColor(ThemeManager.getInstance().getActionBarTextColor());
            signingTitleView.setTextColor(ThemeManager.getInstance().getActionBarTextColor());
        } else {
            leftTextButton.setTextColor(ThemeManager.getInstance().getDefaultTextColor());
            rightTextButton.setTextColor(ThemeManager.getInstance().getDefaultTextColor());
            rightImageButton.setColorFilter(ThemeManager.getInstance().getDefaultIconColor());
            leftImageButton.setColorFilter(ThemeManager.getInstance().getDefaultIconColor());
            titleView.setTextColor(ThemeManager.getInstance().getDefaultTextColor());
            signingTitleView.setTextColor(ThemeManager.getInstance().getDefaultTextColor());
        }
    }

    private void setRightText(int textRes, Object tag) {
        rightTextButton.setText(textRes);
        rightTextButton.setTag(tag);
    }

    /**
     * Clears any compound drawables and hides the left image button, so afterwards the left side
     * shows only text; through setLeftTextRes the tag is always null.
     */
    private void setLeftText(int textRes, Object tag) {
        Typeface fontPrimaryRegular =
            TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(fontPrimaryRegular, Typeface.NORMAL);
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(textRes);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(VISIBLE);
        leftImageButton.setVisibility(GONE);
    }

    /**
     * Both private right-text setters set the mode flags themselves and then share setRightText;
     * they differ only in typeface and style.
     */
    private void setRightTextBold(int textRes, Object tag) {
        textMode = true;
        imageMode = false;
        Typeface fontPrimaryBold = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(fontPrimaryBold, Typeface.BOLD);
        setRightText(textRes, tag);
    }

    private void setRightTextRegular(int textRes, Object tag) {
        textMode = true;
        imageMode = false;
        Typeface fontPrimaryRegular = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(fontPrimaryRegular, Typeface.NORMAL);
        setRightText(textRes, tag);
    }

    public void setRightEnabled(boolean enabled) {
        // Enable/Disable right button
        rightTextButton.setEnabled(enabled);
        if (!enabled) {
            // A disabled right button stays grey until setRightEnabled(true) restores the theme
            // colour.
            rightTextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mxGrey20));
        } else {
            // Restore original text color when enabled
            if (ThemeManager.getInstance().isActionBarColorCustomized()) {
                rightTextButton.setTextColor(ThemeManager.getInstance().getActionBarTextColor());
            } else {
                rightTextButton.setTextColor(ThemeManager.getInstance().getDefaultTextColor());
            }
        }
    }

    public void hideRightButtons() {
        if (textMode) {
            rightTextButton.setVisibility(GONE);
        }
        if (imageMode) {
            rightImageButton.setVisibility(GONE);
        }
    }

    public void setBookmarkVisible(boolean visible) {
        if (bookmarkView != null) {
            bookmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setLeftTextRes(int textRes) {
        setLeftText(textRes, null);
    }

    public void showRightButtons() {
        if (textMode) {
            rightTextButton.setVisibility(VISIBLE);
        }
        if (imageMode) {
            rightImageButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the text button and hides the image one; showRegularRightText does the same with the
     * regular font, and showRightImage does the reverse.
     */
    public void showBoldRightText(int textRes) {
        textMode = true;
        imageMode = false;
        setRightTextBold(textRes, null);
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
    }

    public void showRightImage(int imageRes) {
        textMode = false;
        imageMode = true;
        rightImageButton.setImageResource(imageRes);
        rightImageButton.setVisibility(VISIBLE);
        rightTextButton.setVisibility(GONE);
    }

    public void showRegularRightText(int textRes) {
        textMode = true;
        imageMode = false;
        setRightTextRegular(textRes, null);
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
    }

    public void setSignTitleVisible(boolean visible) {
        signTitleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBookmarkActivated(boolean activated) {
        if (bookmarkView != null) {
            bookmarkView.setActivated(activated);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Hands one listener to the bar and to each of its six child controls, so the listener
        // must tell them apart, for example by view id. A later setTitleOnClickListener call
        // replaces it on the title only.
        super.setOnClickListener(l);
        leftTextButton.setOnClickListener(l);
        leftImageButton.setOnClickListener(l);
        rightTextButton.setOnClickListener(l);
        rightImageButton.setOnClickListener(l);
        bookmarkView.setOnClickListener(l);
        titleView.setOnClickListener(l);
    }

    public void setSignTitle(String title) {
        // Switches to the signing title by hiding the plain title and showing the sign container.
        // setTitle shows the plain title again but leaves the container as it is, so
        // setSignTitleVisible(false) is needed to hide the container.
        titleView.setVisibility(View.GONE);
        signTitleContainer.setVisibility(VISIBLE);
        signingTitleView.setText(title);
    }

    public void setSignTitleOnClickListener(OnClickListener listener) {
        if (signTitleContainer != null) {
            signTitleContainer.setOnClickListener(listener);
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    public void setTitleTextColor(int color) {
        // Overrides, for the title only, the theme colour set in initViews.
        titleView.setTextColor(color);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
        titleView.setVisibility(VISIBLE);
    }
}
