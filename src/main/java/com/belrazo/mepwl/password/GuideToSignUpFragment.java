/*
 * Shows a guide screen whose text and button depend on the account. An active user with no
 * password set is sent to verification; otherwise, when a default RM is configured, the user is
 * invited to create an account. Its arguments come from one of two factories: one stores the
 * user's ids and the other stores the account string, and both store the phone flag and
 * verification code. onCreate reads them back and rebuilds the user only when both ids exist. The
 * continue button repeats the same two-way test as the text, so the title and the action match; if
 * neither case holds, the layout's own text stays and the button does nothing.
 */
package com.belrazo.mepwl.password;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingUtils;

/**
 * Ask user if want to create an account or verify account.
 *
 */
public class GuideToSignUpFragment extends BaseFragment {
    public final static String TAG = "GuideToSignUpFragment";

    /**
     * Bundle keys shared by both factories and read back in onCreate; the user ids use the plain
     * keys "object_id" and "item_id".
     */
    public final static String EXTRA_IS_PHONE = "is_phone_num";
    public final static String EXTRA_CONFIRM = "verification_code";
    public final static String EXTRA_ACCOUNT = "account";

    private String account; // email address or phone number
    private boolean isPhoneNum;
    private String verificationCode;
    /**
     * Rebuilt in onCreate from the stored ids, so it is null when the fragment was made by
     * newInstance or for a null user.
     */
    private OrgUser item;

    public static GuideToSignUpFragment newInstanceForUser(OrgUser user, boolean isPhoneNum, String verificationCode) {
        GuideToSignUpFragment f = new GuideToSignUpFragment();
        Bundle args = new Bundle();
        // A null user leaves the ids out, which onCreate treats the same as an account-only guide.
        if (user != null) {
            args.putString("object_id", user.getObjectId());
            args.putString("item_id", user.getId());
        }
        args.putBoolean(EXTRA_IS_PHONE, isPhoneNum);
        args.putString(EXTRA_CONFIRM, verificationCode);
        f.setArguments(args);
        return f;
    }

    public static GuideToSignUpFragment newInstance(String account, boolean isPhoneNum, String verificationCode) {
        GuideToSignUpFragment f = new GuideToSignUpFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ACCOUNT, account);
        args.putBoolean(EXTRA_IS_PHONE, isPhoneNum);
        args.putString(EXTRA_CONFIRM, verificationCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String objectId = bundle.getString("object_id");
            String id = bundle.getString("item_id");
            // Both ids must be non-empty; if either is missing, item stays null and the
            // active-user branch cannot be taken.
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(id)) {
                item = new OrgUser(objectId, id);
            }
            verificationCode = bundle.getString(EXTRA_CONFIRM);
            account = bundle.getString(EXTRA_ACCOUNT);
            // A missing flag defaults to email, not phone.
            isPhoneNum = bundle.getBoolean(EXTRA_IS_PHONE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide_to_sign_up, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar_guide_to_sign_up);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null){
                    getActivity().onBackPressed();
                }
            }
        });
        TextView tvTitle = (TextView)view.findViewById(R.id.tv_guide_to_sign_up_title);
        TextView tvHint = (TextView)view.findViewById(R.id.tv_guide_to_sign_up_hint);
        // Read once here, and the click listener below uses this same value, so a change to the
        // default RM after the view is built does not change the button's action.
        boolean hasDefaultRM = !TextUtils.isEmpty(OnBoardingUtils.getDefaultRm(getContext()));
        // The active-user case is checked first, so such a user sees the no-password text even
        // when a default RM is set.
        if(item!=null && item.isActive()){
            tvTitle.setText(R.string.There_is_no_password_set_up_for_this_account);
            tvHint.setText(R.string.This_may_have_happened_because_you_did_not_finish_creating_up_your_account_earlier);
        }else if(hasDefaultRM) {
            boolean isEnableSiteName = FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
            String appLabel = BinderAppManager.getAppLabel();
            String siteName = CoreSdk.getInstance().getGroupManager().getGroup().getDisplayName();
            if (isEnableSiteName) {
                tvTitle.setText(getResources().getString(R.string.You_dont_have_an_account_with_x_on_y, siteName, appLabel));
            } else {
                tvTitle.setText(getResources().getString(R.string.You_dont_have_an_account_on_x, appLabel));
            }
            tvHint.setText(R.string.Please_click_below_to_create_your_account);
        }
        Button btnContinue = (Button)view.findViewById(R.id.btn_guide_to_sign_up_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //verify the account
                if(item!=null && item.isActive()){
                    // In a host that is not a ForgotPasswordNavigator, the button does nothing in
                    // either branch.
                    if(getActivity() instanceof ForgotPasswordNavigator){
                        ((ForgotPasswordNavigator)getActivity()).showVerifyAccount(item,isPhoneNum, verificationCode);
                    }
                }else if(hasDefaultRM){
                    //create an account
                    if(getActivity() instanceof ForgotPasswordNavigator) {
                        ((ForgotPasswordNavigator)getActivity()).showAccountSignUp(account, isPhoneNum, verificationCode);
                    }
                }
            }
        });
    }
}
