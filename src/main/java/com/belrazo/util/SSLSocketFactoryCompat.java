package com.belrazo.util;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Gives HTTPS connections a socket factory of a TLS 1.2 context, which older platforms do not
 * enable by default.
 */
public final class SSLSocketFactoryCompat {
    private static final String TAG = "SSLSocketFactoryCompat";

    private SSLSocketFactoryCompat() {
    }

    /**
     * Plain HTTP connections are left as they are.
     */
    public static void setSSLSocketFactory(HttpURLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "setSSLSocketFactory failed", e);
        }
    }
}
