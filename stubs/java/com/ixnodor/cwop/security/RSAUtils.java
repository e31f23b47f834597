// Stand-in for the RSA helper of the security library (cwop), which no registry serves; written from the
// callers in com.ixnodor.doem.artemis only.
//
// Private key: the setting "rsa.private.key" (taken from the Spring environment by KeyFromSettings,
// registered in META-INF/spring.factories), else the system property of that name, else the environment
// variable RSA_PRIVATE_KEY, holding a base64 PKCS#8 RSA private key. Cipher text is base64 (or hex),
// RSA/ECB/PKCS1Padding.
package com.ixnodor.cwop.security;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

public class RSAUtils {

    public static final String PRIVATE_KEY_PROPERTY = "rsa.private.key";
    public static final String PRIVATE_KEY_ENV = "RSA_PRIVATE_KEY";

    private static volatile String settingKey;

    private RSAUtils() {
    }

    /** Decrypts cipher text with the configured private key; throws if no key is set or the text does not decrypt with it. */
    public static String decrypt(String cipherText) {
        String key = settingKey != null ? settingKey : System.getProperty(PRIVATE_KEY_PROPERTY, System.getenv(PRIVATE_KEY_ENV));
        if (StrUtil.isBlank(key)) {
            throw new IllegalStateException("no RSA private key: set " + PRIVATE_KEY_PROPERTY);
        }
        return new RSA(key.trim(), null).decryptStr(cipherText, KeyType.PrivateKey);
    }

    /** Takes the private key from the program's settings before the beans are built. */
    public static class KeyFromSettings implements EnvironmentPostProcessor {
        @Override
        public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
            settingKey = environment.getProperty(PRIVATE_KEY_PROPERTY);
        }
    }
}
