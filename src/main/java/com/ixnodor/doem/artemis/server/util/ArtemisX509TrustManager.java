/*
 * Delegates every X.509 trust check to the JVM's default trust manager, found once when the class
 * loads; each method only forwards its arguments, so chains are judged by the platform trust
 * store.
 */
package com.ixnodor.doem.artemis.server.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS证书校验，交由平台默认的信任管理器处理（JDK 的 cacerts，或 javax.net.ssl.trustStore 指定的信任库）
 */
public final class ArtemisX509TrustManager implements X509TrustManager {
    /**
     * Set in static initialisation: if platformTrustManager throws, the class fails to load with
     * ExceptionInInitializerError.
     */
    private static final X509TrustManager PLATFORM_TRUST_MANAGER = platformTrustManager();

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            // Reached only when none of the factory's managers implements X509TrustManager.
            throw new IllegalStateException("No X509TrustManager in the platform trust managers");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        PLATFORM_TRUST_MANAGER.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException when the chain does not lead to a trusted root, which aborts
        // the handshake.
        PLATFORM_TRUST_MANAGER.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return PLATFORM_TRUST_MANAGER.getAcceptedIssuers();
    }
}
