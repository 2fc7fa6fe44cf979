package com.brinoro.net.pure.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SslContextFactory {

    /**
     * Guarded by the class lock. It is assigned only after init succeeds, so a failed call leaves
     * it null and the next call tries again.
     */
    private static SSLContext serverContext;

    /**
     * The server's context, made once, with the key of the key store that the system properties
     * javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword and javax.net.ssl.keyStoreType name.
     * It is not the JVM's default context, which a host such as Maven may have made before these
     * properties were set.
     */
    public static synchronized SSLContext getServerContext() {
        if (serverContext == null) {
            try {
                char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
                KeyStore keyStore = KeyStore.getInstance(
                        System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
                // With no keyStore property, FileInputStream(null) throws, and that ends up in the
                // IllegalStateException below.
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                SSLContext context = SSLContext.getInstance("TLS");
                // With null trust managers and random source, SSLContext uses the installed
                // defaults.
                context.init(kmf.getKeyManagers(), null, null);
                serverContext = context;
            } catch (Exception e) {
                throw new IllegalStateException("Can not create the server's SSL context", e);
            }
        }
        return serverContext;
    }
}
