/*
 * A process-wide holder, reached through getInstance, for the server domains, the link
 * configuration and the host's transaction-button listener. The two domain setters exclude each
 * other: each clears the fields of the other form, so after either call only a base domain or only
 * an https and wss pair is set. Every field starts null and is a plain field; only getInstance is
 * synchronized.
 */
package com.belrazo.sdk.client.impl;

import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.LinkConfig;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.ActionListener;

/**
 * The domains and link settings the SDK was set up with (MEPClient.setupDomain), and the
 * host's transaction-button hook.
 */
public class ChatClientDelegateImpl {
    private static ChatClientDelegateImpl instance;

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;
    private LinkConfig linkConfig;
    private ActionListener<TransactionData> onTransactionButtonListener;

    public static synchronized ChatClientDelegateImpl getInstance() {
        // The instance is created on the first call. The method is synchronized so that two
        // threads calling at once still get the same instance.
        if (instance == null) {
            instance = new ChatClientDelegateImpl();
        }
        return instance;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    /**
     * A base domain replaces an https and wss pair set before.
     */
    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
        this.httpsDomain = null;
        this.wssDomain = null;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public void setDomain(String httpsDomain, String wssDomain) {
        // Mirrors setBaseDomain: clearing the base domain here means getBaseDomain returns null
        // once a pair has been set.
        this.baseDomain = null;
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    public LinkConfig getLinkConfig() {
        return linkConfig;
    }

    public void setLinkConfig(LinkConfig linkConfig) {
        this.linkConfig = linkConfig;
    }

    /**
     * The notifications of the linked user; null while no user is linked.
     */
    public BinderNotificationManager getNotificationManager() {
        // Checks isLinked on each call rather than keeping a result, so the answer follows the
        // current link state, and callers must handle null.
        return ChatClientInternal.isLinked() ? BinderNotificationManager.getInstance() : null;
    }

    public ActionListener<TransactionData> getOnTransactionButtonListener() {
        return onTransactionButtonListener;
    }

    public void setOnTransactionButtonListener(ActionListener<TransactionData> onTransactionButtonListener) {
        this.onTransactionButtonListener = onTransactionButtonListener;
    }
}
