/*
 * Hosts the account screens in a single container, starting with the switch-account fragment and
 * swapping in the edit-account fragment when the AccountStateListener callback asks for it. Both
 * swaps use replace without adding to the back stack, so onBackPressed does the navigation by
 * hand: back from the edit screen returns to the switch screen, and back from anything else
 * finishes the activity as usual.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.R;

/**
 * This <code>AccountActivity</code> class is for switching and editing accounts.
 */
public class AccountActivity extends BaseActivity implements AccountStateListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }

    public void showSwitchAccountFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SwitchAccountFragment mFragment = SwitchAccountFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace keeps only one fragment in the container, and with no addToBackStack the system
        // back button cannot undo this, which is why onBackPressed handles the edit-to-switch
        // return itself.
        transaction.replace(R.id.fragment_container, mFragment, "SwitchAccountFragment");
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // The switch screen is the root, so back here falls through to the default behaviour and
        // closes the activity.
        if (fragment instanceof SwitchAccountFragment) {
            super.onBackPressed();
        } else if (fragment instanceof EditAccountFragment) {
            showSwitchAccountFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        showSwitchAccountFragment();
    }

    // implement the AccountStateListener
    @Override
    public void showEditAccountFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditAccountFragment mFragment = EditAccountFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, mFragment, "EditAccountFragment");
        transaction.commit();
    }

}
