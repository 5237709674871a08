package com.selmerex.contentpublish.common;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the senders' connections. The client key of mutual TLS belongs to the device, which is
 * not here, so none is made: http and plain TLS open as the platform does.
 */
public class MutualSSLHttpConnection {

    public static HttpURLConnection open(Context context, String url) throws MutualSslException {
        try {
            return (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            throw new MutualSslException(e);
        }
    }

    /**
     * Its constructor is package-private, so only classes in this package make one.
     */
    public static class MutualSslException extends Exception {
        MutualSslException(Throwable cause) {
            super(cause);
        }
    }
}
