package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.PoweredByLogo;

/**
 * The logo of the sign-in screens: the product's logo in a site-name build, else the app's own
 * (white-label) logo; beside it, for an org billed online, the "powered by" badge unless the app
 * hides it.
 */
public class MXCompoundedLogoView extends LinearLayout {
    private final ImageView logoView;
    private final ImageView poweredByView;

    public MXCompoundedLogoView(Context context) {
        this(context, null);
    }

    public MXCompoundedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        logoView = new ImageView(context);
        addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        poweredByView = new ImageView(context);
        poweredByView.setVisibility(GONE);
        addView(poweredByView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setupLogo(int gravity, boolean onlineBilling, boolean siteName) {
        setGravity(gravity);
        if (siteName) {
            logoView.setImageResource(R.drawable.ic_m0_belrazo_logo_white);
        } else {
            logoView.setImageDrawable(getContext().getApplicationInfo().loadIcon(getContext().getPackageManager()));
        }
        boolean poweredBy = onlineBilling && !siteName && !AppSettings.getInstance().isPoweredByHidden();
        poweredByView.setVisibility(poweredBy ? VISIBLE : GONE);
        if (poweredBy) {
            PoweredByLogo.showPoweredByLogo(poweredByView, getContext());
        }
    }
}
