/*
 * Hosts the contact-us screen. newIntent builds an explicit intent for this activity. onCreate
 * sets a layout that holds a fragment container and fills the container with a ContactUsFragment
 * tagged "ContactUsFragment".
 */
package com.belrazo.mepwl.contactus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepwl.R;

public class ContactUsActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, ContactUsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_contact_us);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // When the activity is recreated, the fragment manager restores the earlier fragment into
        // the container. Adding a fragment only when the container is empty keeps a second copy
        // from being stacked on the restored one.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            ContactUsFragment fragment = ContactUsFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, "ContactUsFragment");
            fragmentTransaction.commit();
        }
    }

}
