/*
 * Tells the user that no account exists, naming the app and, when the site-name flag is on, the
 * current org's display name. Its button asks the host activity to open contact us. Back on its
 * toolbar goes through the activity's onBackPressed, which ForgotPasswordActivity turns into a
 * return to the reset-link screen.
 */
package com.belrazo.mepwl.password;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepwl.R;

public class GuideToContactUsFragment extends BaseFragment {
    public final static String TAG = "GuideToContactUsFragment";

    public static GuideToContactUsFragment newInstance() {
        GuideToContactUsFragment f = new GuideToContactUsFragment();
        // An empty Bundle is set so that getArguments returns a Bundle rather than null.
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide_to_contact_us, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar_guide_to_contact_us);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards clicks that arrive after the fragment is detached, when getActivity
                // returns null.
                if(getActivity()!=null){
                    getActivity().onBackPressed();
                }
            }
        });
        TextView tvTitle = (TextView)view.findViewById(R.id.tv_guide_to_contact_us_title);
        boolean isEnableSiteName = FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
        String appLabel = BinderAppManager.getAppLabel();
        String siteName = CoreSdk.getInstance().getGroupManager().getGroup().getDisplayName();
        // The two strings differ only in whether the site name is included; with the flag on, the
        // title takes siteName first and then appLabel.
        if (isEnableSiteName) {
            tvTitle.setText(getResources().getString(R.string.You_dont_have_an_account_with_x_on_y, siteName, appLabel));
        } else {
            tvTitle.setText(getResources().getString(R.string.You_dont_have_an_account_on_x, appLabel));
        }
        Button btnContinue = (Button)view.findViewById(R.id.btn_guide_to_contact_us_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a host that is not a ForgotPasswordNavigator, the button does nothing.
                if(getActivity() instanceof ForgotPasswordNavigator) {
                    ((ForgotPasswordNavigator)getActivity()).showContactUs();
                }
            }
        });
    }
}
