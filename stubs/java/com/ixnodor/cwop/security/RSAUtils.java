// Stand-in for the RSA helper of the security library (cwop), which no registry serves; written from the
// callers in com.ixnodor.doem.artemis only.
//
// Private key: the system property "rsa.private.key", else the environment variable RSA_PRIVATE_KEY,
// holding a base64 PKCS#8 RSA private key. Cipher text is base64 (or hex), RSA/ECB/PKCS1Padding.
// When neither is set, decrypt returns its input unchanged, so plain-text settings keep working.
package com.ixnodor.cwop.security;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

public class RSAUtils {

    public static final String PRIVATE_KEY_PROPERTY = "rsa.private.key";
    public static final String PRIVATE_KEY_ENV = "RSA_PRIVATE_KEY";

    private RSAUtils() {
    }

    /** Decrypts cipher text with the configured private key; throws if the text does not decrypt with it. */
    public static String decrypt(String cipherText) {
        String key = System.getProperty(PRIVATE_KEY_PROPERTY, System.getenv(PRIVATE_KEY_ENV));
        if (StrUtil.isBlank(key)) {
            return cipherText;
        }
        return new RSA(key.trim(), null).decryptStr(cipherText, KeyType.PrivateKey);
    }
}
