/*
 * Handles the ChatProvider.resolve lookup that QRScanActivity starts for a group link whose domain
 * is known only to the site. On success, the Uri's host picks the next step. When the client is
 * linked, a matching account goes to the switch check and no match shows the invalid-link alert.
 * When it is not linked, the client is set up for that domain and the link is resolved. A lookup
 * error shows the not-recognized dialog.
 */
package com.google.zxing;

import android.net.Uri;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.MepClientInternal;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

import com.belrazo.mepsdk.MEPClient;

class LinkCheckCallback implements ResultCallback<OrgEntity> {
    final QRScanActivity activity;
    final Uri uri;

    LinkCheckCallback(QRScanActivity qRScanActivity, Uri uri) {
        this.activity = qRScanActivity;
        this.uri = uri;
    }

    @Override
    public void onCompleted(OrgEntity result) {
        String uriDom = this.uri.getHost();
        if (MEPClient.isLinked()) {
            AccountEntity account = AccountManager.getInstance().getAccountByDomain(uriDom);
            if (account != null) {
                MepClientInternal.checkSwitchConditions(this.activity, account, new AccountChooserCallback(this));
                return;
            } else {
                GroupJoinHandler.showInvalidLinkAlert(this.activity, this.activity.finishListener);
                return;
            }
        }
        MEPClient.setupDomain(uriDom, ChatClientDelegateImpl.getInstance().getLinkConfig());
        this.activity.resolveUri(this.uri);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // This dialog gets no listener, so its button does not post decode_failed the way
        // finishListener does.
        GroupJoinHandler.showNotRecognizedDialog(this.activity, null);
    }
}
