/*
 * Hosts the add-account screen. It creates one AddAccountFragment, tagged by its class name and
 * given an optional domain from the "domain" extra, and replaces that fragment when a new intent
 * arrives. A static flag, readable through isStayOnAddAccountPage, records whether the screen is
 * open: onCreate and onNewIntent set it, and onDestroy clears it only when the activity is
 * finishing. On finishing, the fragment's mIsAccountSwitched decides whether the main window is
 * shown, or, with no linked client and no login page open, the logout onboarding intent is
 * started.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

public class AddAccountActivity extends BaseActivity {

    private AddAccountFragment fragment;

    /**
     * Static, so it is shared by all instances and outlives any one activity object; a destroy
     * that is not finishing leaves it set.
     */
    private static boolean stayOnAddAccountPage;

    public static boolean isStayOnAddAccountPage() {
        Log.i("AddAccountActivity", "isStayOnAddAccountPage: isStayOnAddAccountPage={}", stayOnAddAccountPage);
        return stayOnAddAccountPage;
    }

    public static void start(Context context, String domain) {
        Intent intent = new Intent(context, AddAccountActivity.class);
        // A null or empty domain leaves the extra out, so the fragment gets no "domain" argument.
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AddAccountActivity", "onCreate: ");
        setContentView(R.layout.activity_add_account);

        FragmentManager fm = getSupportFragmentManager();
        Intent intent = getIntent();
        // After recreation the fragment manager has already restored the tagged fragment, so it is
        // looked up first to avoid adding a second copy.
        fragment = (AddAccountFragment) fm.findFragmentByTag(AddAccountFragment.class.getSimpleName());
        if (fragment == null) {
            String domain = intent == null ? null : intent.getStringExtra("domain");
            fragment = AddAccountFragment.newInstance(domain);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, AddAccountFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
        stayOnAddAccountPage = true;
    }

    @Override
    protected void onDestroy() {
        // On a configuration change isFinishing is false, so the flag stays set and no navigation
        // starts while the activity is recreated.
        if (isFinishing()) {
            stayOnAddAccountPage = false;
            if (fragment.mIsAccountSwitched) {
                MepClientInternal.showWindow(this);
            } else if (!MEPClient.isLinked() && !OnBoardingActivity.isStayOnLoginPage()) {
                Intent intent = OnBoardingActivity.createLogoutIntent(this, false);
                startActivity(intent);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FragmentManager fm = getSupportFragmentManager();
        fragment = (AddAccountFragment) fm.findFragmentByTag(AddAccountFragment.class.getSimpleName());
        // An existing fragment is replaced with one built from the new intent's domain; if none is
        // found nothing is added, but the flag is still set.
        if (fragment != null) {
            // drop the old AddAccountFragment
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();

            // show new one
            String domain = intent == null ? null : intent.getStringExtra("domain");
            fragment = AddAccountFragment.newInstance(domain);
            FragmentTransaction fragmentTransaction2 = fm.beginTransaction();
            fragmentTransaction2.add(R.id.fragment_container, fragment, AddAccountFragment.class.getSimpleName());
            fragmentTransaction2.commit();
        }
        stayOnAddAccountPage = true;
    }
}
