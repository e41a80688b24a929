package com.belrazo.meetsdk.network;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * The network proxy the app's connections go through: the system's proxy for the service URL
 * (reload reads it again after a network change), with the user name and password the user gave
 * for it.
 */
public class MeetProxyManager {
    private static final String TAG = "MeetProxyManager";
    private static final MeetProxyManager INSTANCE = new MeetProxyManager();

    private String serviceUrl;
    private NetworkProxy proxy;
    private String name;
    private String pass;

    public static MeetProxyManager getInstance() {
        return INSTANCE;
    }

    /**
     * serviceUrl: the URL whose proxy is looked up; clientName names the client in the log.
     */
    public void init(String serviceUrl, String clientName) {
        this.serviceUrl = serviceUrl;
        Log.i(TAG, "init url={} client={}", serviceUrl, clientName);
    }

    public NetworkProxy getProxy() {
        return proxy;
    }

    public NetworkProxy getProxyConfig() {
        return getProxy();
    }

    /**
     * Reads the system proxy for the service URL; no proxy (a direct connection) leaves none.
     */
    public void reload() {
        NetworkProxy found = null;
        if (serviceUrl != null && ProxySelector.getDefault() != null) {
            List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(serviceUrl));
            for (Proxy p : proxies) {
                SocketAddress address = p.address();
                if (p.type() == Proxy.Type.DIRECT || !(address instanceof InetSocketAddress)) {
                    continue;
                }
                InetSocketAddress inet = (InetSocketAddress) address;
                found = new NetworkProxy();
                found.proxy = inet.getHostString();
                found.port = inet.getPort();
                found.httpEnabled = p.type() == Proxy.Type.HTTP;
                found.httpsEnabled = p.type() == Proxy.Type.HTTP;
                found.socket5Enabled = p.type() == Proxy.Type.SOCKS;
                break;
            }
        }
        proxy = found;
        applyCredentials();
    }

    public void setCredentials(String name, String pass) {
        this.name = name;
        this.pass = pass;
        applyCredentials();
    }

    /**
     * Forgets the proxy and its credentials (the user signed out).
     */
    public void clear() {
        proxy = null;
        name = null;
        pass = null;
    }

    private void applyCredentials() {
        if (proxy != null && name != null) {
            proxy.name = name;
            proxy.pass = pass;
            proxy.authorization = true;
        }
    }
}
