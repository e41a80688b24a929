/*
 * Hosts the forgot-password flow as a stack of fragments in one container. It starts at the
 * reset-link screen and moves through the password, set-new-password, sign-up guide, contact-us
 * guide and sign-up screens. The fragments call back through ForgotPasswordNavigator and the
 * public show methods. Fragments are found by tag, and their back-stack entries carry the same
 * names, which popBackStackTo and onBackPressed use to jump back. A successful password reset
 * queues a confirmation and finishes the activity.
 */
package com.belrazo.mepwl.password;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.util.TaskQueue;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.profile.password.BasePasswordFragment;
import com.belrazo.mepsdk.profile.password.SetNewPasswordFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.onboarding.OnBoardingUtils;
import com.belrazo.mepwl.password2.SignUpFragment;

public class ForgotPasswordActivity extends BaseActivity implements ForgotPasswordNavigator {

    /**
     * The domain travels as the "key_domain" extra and is handed to the first fragment in
     * onCreate.
     */
    public static Intent createIntent(Context context, String domain){
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("key_domain",domain);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_forgot_password);
        final FragmentManager fm = getSupportFragmentManager();
        Fragment frg = fm.findFragmentById(R.id.fragment_container);
        // A fragment already in the container means the activity is being recreated with its
        // fragments restored, so the first screen is added only on a fresh start.
        if (frg == null) {
            // With no intent, the reset-link screen gets an empty domain rather than null.
            SendResetLinkFragment fragment = SendResetLinkFragment.newInstance(getIntent() != null ? getIntent().getStringExtra("key_domain") : "");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, "SendResetLinkFragment");
            // This entry is named "SendResetLinkFragment" so that back from the guide screens can
            // pop straight to it. It is also the single entry whose presence makes back finish the
            // activity.
            transaction.addToBackStack("SendResetLinkFragment");
            transaction.commit();
        }
    }

    @Override
    public void showVerifyAccount(OrgUser user,boolean isPhone, String verificationCode) {
        FragmentManager fm = getSupportFragmentManager();
        // An existing SignUpFragment is reused with its old arguments; only a new one gets the
        // verify arguments built from user, isPhone and verificationCode.
        Fragment frg = fm.findFragmentByTag(SignUpFragment.TAG);
        if (frg == null) {
            Bundle args = SignUpFragment.createVerifyArgs(user, isPhone, verificationCode);
            frg = SignUpFragment.newInstance(args);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, frg, SignUpFragment.TAG);
        transaction.addToBackStack(SignUpFragment.TAG);
        transaction.commit();
    }

    @Override
    public void showPasswordScreen(String domain, boolean isPhone, boolean resendInvited) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment frg = fm.findFragmentByTag(BasePasswordFragment.TAG);
        if (frg == null) {
            // Decides where a reset result leads, in this order: an inactive user goes to set a
            // new password, an active user goes to the sign-up guide for that user, no user with a
            // default RM set goes to the general sign-up guide, and no user without one goes to
            // the contact-us guide.
            BasePasswordFragment.ResultListener listener = (resetToken, user) -> {
                String rm = OnBoardingUtils.getDefaultRm(this);
                if (user!=null && !user.isActive()) {
                    showSetNewPassword(domain, resetToken,isPhone);
                } else if(user!=null){
                    showGuideToSignUpWithUser(user, isPhone, resetToken);
                }else if(!StringUtils.isEmpty(rm)){
                    // a default RM is set, so the user may sign up
                    showSignUpGuide(domain, isPhone, resetToken);
                }else{
                    // no default RM: ask the user to contact us
                    showContactUsGuide();
                }
            };
            if(isPhone) {
                frg = BasePasswordFragment.newPhoneInstance(domain, null, listener);
            }else{
                frg = BasePasswordFragment.newEmailInstance(domain, null, listener);
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, frg, BasePasswordFragment.TAG);
            transaction.addToBackStack(BasePasswordFragment.TAG);
            transaction.commit();
        }else{
            // A password screen already on the stack is brought back to the top by popping
            // everything above it, instead of adding a second one.
            popBackStackTo(BasePasswordFragment.TAG);
        }
        // With resendInvited, the fragment, new or reused, is sent to its invalid-link state;
        // showSetNewPassword uses this when a reset fails.
        if(resendInvited) {
            ((BasePasswordFragment)frg).navigateToInvalidLink();
        }
    }

    private void popBackStackTo(String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        // Flag 0 keeps the named entry and pops only the entries above it. The immediate call
        // finishes before it returns, so the next lookup sees the result. If no entry has that
        // name, nothing is popped.
        fm.popBackStackImmediate(tag, 0);
    }

    public void showSetNewPassword(String domain, String resetToken, boolean isPhone) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment frg = fm.findFragmentByTag("SetNewPasswordFragment");
        if (frg == null) {
            // The callback ends this screen: on success the confirmation is queued and the
            // activity finishes; on failure the user returns to the password screen in its
            // invalid-link state.
            SetNewPasswordFragment fragment = SetNewPasswordFragment.newInstance(domain, resetToken, isPhone, false, success -> {
                if (success) {
                    // The notice goes through TaskQueue as an ActivityTask that is handed the
                    // Activity to show it on, since this one finishes on the next line.
                    TaskQueue.getInstance().enqueue(new PasswordUpdateNotifier(this));
                    finish();
                } else {
                    showPasswordScreen(domain, isPhone, true);
                }
            });
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, "SetNewPasswordFragment");
            transaction.addToBackStack("SetNewPasswordFragment");
            transaction.commit();
        }else{
            popBackStackTo("SetNewPasswordFragment");
        }
    }

    @Override
    public void showAccountSignUp(String account, boolean isPhoneNum, String verificationCode) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frg = fm.findFragmentByTag(SignUpFragment.TAG);
        if (frg == null) {
            // As in showVerifyAccount, a reused SignUpFragment keeps its earlier arguments; only a
            // new one is built from the account and code.
            Bundle args = SignUpFragment.createAccountArgs(account, isPhoneNum, false, verificationCode);
            frg = SignUpFragment.newInstance(args);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, frg, SignUpFragment.TAG);
        transaction.addToBackStack(SignUpFragment.TAG);
        transaction.commit();
    }

    /**
     * Shows {@link GuideToSignUpFragment} for the given user.
     */
    public void showGuideToSignUpWithUser(OrgUser user,boolean isPhoneNum, String verificationCode){
        FragmentManager fm = getSupportFragmentManager();
        // Shares its tag with showSignUpGuide, so a guide created by either method is the one
        // reused here.
        Fragment frg = fm.findFragmentByTag(GuideToSignUpFragment.TAG);
        if (frg == null) {
            frg = GuideToSignUpFragment.newInstanceForUser(user, isPhoneNum, verificationCode);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, frg, GuideToSignUpFragment.TAG);
        transaction.addToBackStack(GuideToSignUpFragment.TAG);
        transaction.commit();
    }

    public void showSignUpGuide(String account, boolean isPhoneNum, String verificationCode){
        FragmentManager fm = getSupportFragmentManager();
        Fragment frg = fm.findFragmentByTag(GuideToSignUpFragment.TAG);
        // A guide found by tag keeps its own arguments. A new one is built for an account with no
        // user, so its text depends only on whether a default RM is set.
        if (frg == null) {
            frg = GuideToSignUpFragment.newInstance(account, isPhoneNum, verificationCode);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, frg, GuideToSignUpFragment.TAG);
        transaction.addToBackStack(GuideToSignUpFragment.TAG);
        transaction.commit();
    }

    /**
     * Shows {@link GuideToContactUsFragment}.
     */
    public void showContactUsGuide(){
        FragmentManager fm = getSupportFragmentManager();
        Fragment frg = fm.findFragmentByTag(GuideToContactUsFragment.TAG);
        if (frg == null) {
            frg = GuideToContactUsFragment.newInstance();
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, frg, GuideToContactUsFragment.TAG);
        transaction.addToBackStack(GuideToContactUsFragment.TAG);
        transaction.commit();
    }

    @Override
    public void showContactUs() {
        startActivity(ContactUsActivity.newIntent(this));
    }

    @Override
    protected int getTargetStatusBarColor() {
        // Alpha 0x1A over black gives a black tint at about 10% opacity (26 of 255).
        return Color.parseColor("#1A000000");
    }


    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frg =  fm.findFragmentById(R.id.fragment_container);
        // Leaving the set-new-password screen closes the whole flow instead of stepping back.
        if (frg instanceof SetNewPasswordFragment) {
            finish();
        }else if(frg instanceof BaseActivity.ItemChangeListener){
            // A listener fragment gets the first chance at back. If it does not handle it, only a
            // SignUpFragment falls through to the default pop; any other listener fragment leaves
            // back ignored.
            if(!((BaseActivity.ItemChangeListener)frg).onBackPressed()){
                if(frg instanceof SignUpFragment){
                    super.onBackPressed();
                }
            }
        }else if(frg instanceof GuideToSignUpFragment || frg instanceof GuideToContactUsFragment){
            // The guide screens skip back over the password screen to the reset-link screen.
            popBackStackTo("SendResetLinkFragment");
        }else{
            int count =  fm.getBackStackEntryCount();
            // One entry left is the reset-link screen itself; popping it would empty the
            // container, so the activity finishes instead.
            if(count<=1){
                finish();
            }else {
                super.onBackPressed();
            }
        }
    }
}
