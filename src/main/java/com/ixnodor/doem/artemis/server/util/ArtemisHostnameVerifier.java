/*
 * HostnameVerifier that delegates every check to HttpsURLConnection's default verifier.
 */
package com.ixnodor.doem.artemis.server.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HTTPS请求的主机名校验，交由平台默认的主机名校验器处理
 */

public final class ArtemisHostnameVerifier implements HostnameVerifier {
    /**
     * Captured once when the class is initialized, so a later change to the default verifier does
     * not affect this class.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession session) {
        return PLATFORM_VERIFIER.verify(host, session);
    }
}
