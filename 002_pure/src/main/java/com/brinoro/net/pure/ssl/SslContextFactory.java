package com.brinoro.net.pure.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SslContextFactory {

    /**
     * The server's context: the JVM's default context, whose key comes from the key store that
     * the system properties javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword name.
     */
    public static SSLContext getServerContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not create the server's SSL context", e);
        }
    }
}
