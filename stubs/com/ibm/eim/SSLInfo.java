package com.ibm.eim;

import java.io.File;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the EIM client library's SSLInfo, which the host supplies: TLS from the first byte
 * to the directory's port. The trust store verifies the server; the key store, when named, offers
 * a client certificate.
 */
public class SSLInfo {

    private final String trustStoreName_;
    private final String trustStorePassword_;
    private final String keyStoreName_;
    private final String keyStorePassword_;

    public SSLInfo(String trustStoreName, String trustStorePassword, String keyStoreName, String keyStorePassword) {
        trustStoreName_ = trustStoreName;
        trustStorePassword_ = trustStorePassword;
        keyStoreName_ = keyStoreName;
        keyStorePassword_ = keyStorePassword;
    }

    SocketFactory createSocketFactory() throws Exception {
        TrustManagerFactory tmf = null;
        if (trustStoreName_ != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(KeyStore.getInstance(new File(trustStoreName_), chars(trustStorePassword_)));
        }
        KeyManagerFactory kmf = null;
        if (keyStoreName_ != null) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keyStoreName_), chars(keyStorePassword_)), chars(keyStorePassword_));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }

    /**
     * The directory client asks this class by name for its socket factory while it connects; it
     * gets the one of the bind in progress on this thread.
     */
    public static final class Sockets {
        static final ThreadLocal<SocketFactory> current_ = new ThreadLocal<SocketFactory>();

        public static SocketFactory getDefault() {
            return current_.get();
        }
    }
}
