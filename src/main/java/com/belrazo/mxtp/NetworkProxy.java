package com.belrazo.mxtp;

/**
 * A network proxy setting: host, port, credentials and the protocols it serves.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean authorization;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
}
