/*
 * Shows the details of a meeting binder passed in the intent, with the binder wrapped in a
 * UserBinderVO using Parceler. The details fragment is added to the layout_stack container only
 * when the container is empty. Its action starts anonymous name entry for the chosen binder and
 * the stored domain. A new intent replaces domain and binder, pops the shown fragment and adds a
 * fresh one.
 */
package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.AnonymousEnterNameActivity;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MeetInfoActivity extends MXStackActivity {
    private static final String TAG = MeetInfoActivity.class.getName();
    private String domain;

    private UserBinder userBinder;

    public static void start(Context context, UserBinder userBinder, String domain) {
        Intent intent = new Intent(context, MeetInfoActivity.class);
        Bundle bundle = new Bundle();
        // A null binder adds no extra. onCreate then leaves userBinder null, so showInfoFragment
        // only logs and shows nothing.
        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }
        bundle.putString("arg_domain", domain);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showInfoFragment(UserBinder userBinder) {
        if (userBinder == null) {
            Log.e(TAG, "mUserBinder is null.");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_stack);
        // Adding only when the container is empty avoids a duplicate when the fragment manager has
        // already restored the fragment after re-creation.
        if (fragment == null) {
            fragment = MepClientInternal.createMeetFragment(userBinder, new ActionListener() {
                @Override
                public void onAction(View view, Object data) {
                    if (data instanceof UserBinder) {
                        UserBinder binder = (UserBinder) data;
                        // join the meet with the binder
                        AnonymousEnterNameActivity.start(MeetInfoActivity.this, domain, binder);
                    }
                }
            });

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.layout_stack, fragment, MeetDetailsFragment.TAG);
            ft.addToBackStack(MeetDetailsFragment.TAG);
            // commitAllowingStateLoss doesn't throw when the state was already saved, which can
            // happen when this runs from onNewIntent.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meet_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle args = getIntent().getExtras();
        if (args != null) {
            domain = args.getString("arg_domain");
            if (args.containsKey("UserBinderVO")) {
                UserBinderVO userBinderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
                userBinder = userBinderVO.toUserBinder();
            }
        }

        showInfoFragment(userBinder);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle args = intent.getExtras();
        if (args != null) {
            domain = args.getString("arg_domain");
            // Without a binder extra, the previous userBinder is kept and shown again.
            if (args.containsKey("UserBinderVO")) {
                UserBinderVO userBinderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
                userBinder = userBinderVO.toUserBinder();
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // Pops the current details fragment synchronously, so findFragmentById returns null and
        // showInfoFragment adds the new one.
        fm.popBackStackImmediate();

        showInfoFragment(userBinder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
