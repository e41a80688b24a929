package com.belrazo.mxcb;

/**
 * Where a co-browse conference runs: the server host of the page and the meet session it joins.
 */
public class CbConfig {
    public String serverHost;
    public Session session = new Session();

    /**
     * The meet, roster, server and token the page joins with.
     */
    public static class Session {
        public String meetId;
        public String rosterId;
        public String serverUrl;
        public String token;
    }

    @Override
    public String toString() {
        return "CbConfig{serverHost=" + serverHost + ", meetId=" + session.meetId + "}";
    }
}
