/*
 * Handles the result of resolving a link's domain and decides how the link goes on. With site
 * names enabled and a client already linked, any link other than a meeting link is sent to the
 * stored account for the queried host, which asks to switch to it; the activity finishes if no
 * such account exists. With site names enabled but no linked client, the host is set up as the
 * domain first. All other cases fall through to running the link provider once logged in, and a
 * lookup error shows the page-not-found dialog.
 */
package com.belrazo.mepwl.integration;

import app.link.base.ChatProvider;

import android.net.Uri;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.util.Log;

/**
 * This callback would be invoked when the result of the domain query is returned.
 */
class MoxoSchemeActivity$DomainQueryCallback implements ResultCallback<OrgEntity> {
    final MoxoSchemeActivity activity;
    final Uri uri;
    final String host;
    final ChatProvider provider;

    MoxoSchemeActivity$DomainQueryCallback(MoxoSchemeActivity activity, Uri uri, String host, ChatProvider provider) {
        this.activity = activity;
        this.uri = uri;
        this.host = host;
        this.provider = provider;
    }

    @Override
    public void onCompleted(OrgEntity orgEntity) {
        if (MoxoSchemeActivity.isSiteNameEnabled()) {
            if (MEPClient.isLinked()) {
                // Meet links are handled without looking up an account for the domain
                if (!MeetLink.isMeetLink(uri)) {
                    final AccountEntity account = AccountManager.getInstance().getAccountByDomain(host);
                    Log.d("MoxoSchemeActivity", "Query domain[{}], account={}", host, account);

                    if (account != null) {
                        ProgressHud.dismiss2();
                        MepClientInternal.checkSwitchConditions(activity, account, new MoxoSchemeActivity$AccountSelectCallback(this));
                    } else {
                        ProgressHud.dismiss2();
                        activity.finish();
                    }
                    // Returning here keeps the link from also running below; on success the
                    // account-switch chain runs it later.
                    return;
                }
            } else {
                MEPClient.setupDomain2(host, ContactUsConfig.createLinkConfig());
            }
        }

        ProgressHud.dismiss2();
        activity.runWhenLoggedIn(provider);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        ProgressHud.dismiss2();
        activity.showPageNotFoundDialog();
    }
}
