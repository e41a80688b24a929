/*
 * Screen shown when a password reset link is rejected, letting the user either close it or email
 * the group's support address. The toolbar's navigation button finishes the host activity. The
 * action button builds a mailto intent and finishes the activity only after a mail app has been
 * launched.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.binder.ui.util.AppUtils;

public class InvalidResetPasswordLinkFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invalid_reset_password_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_invalid_reset_password_link);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        view.findViewById(R.id.btn_invalid_reset_password_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Clicks can arrive after the fragment is detached, so a null activity ends the
                // handler.
                if (activity == null) {
                    return;
                }

                String email = CoreSdk.getInstance().getGroupManager().getGroup().getSupportEmailAddress();
                // Without a configured support address there is nothing to mail, so the click does
                // nothing.
                if (TextUtils.isEmpty(email)) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + email));
                // Starting an intent that nothing handles would throw, so when no app handles
                // mailto the screen stays open and nothing happens.
                if (AppUtils.isIntentResolvable(activity, intent)) {
                    startActivity(intent);
                    activity.finish();
                }
            }
        });
    }

}
