/*
 * Decrypts the Nacos password properties early in startup when encrypt.nacos.enable is "true".
 * Each of the three listed keys with a non-blank value goes through RSAUtils.decrypt. The results
 * are collected into one named property source placed first, so later lookups of those keys see
 * the plain values instead of the encrypted ones.
 */
package com.ixnodor.doem.artemis.boot;

import com.ixnodor.cwop.security.RSAUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * nacos 密码解密处理
 *
 **/
public class NacosDecryptPropertiesInitiallizer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

	private static final Logger log = LoggerFactory.getLogger(NacosDecryptPropertiesInitiallizer.class);
    /**
     * Only these keys are considered; other encrypted properties are left untouched.
     */
    private final static List<String> NACOS_PASSWORD_SET = Arrays.asList("spring.cloud.nacos.password", "spring.cloud.nacos.config.password", "spring.cloud.nacos.discovery.password");
    private final static String NACOS_PASSWORD_DECRYPT = "nacos-password-decrypt";
    private final static String NACOS_ENCRYPT_ENABLE = "encrypt.nacos.enable";

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
	    ConfigurableEnvironment environment = applicationContext.getEnvironment();
		// Only the exact string "true" enables decryption; an absent key or other casing skips the
		// whole step.
		if ("true".equals(environment.getProperty(NACOS_ENCRYPT_ENABLE))) {
			// 移除env中已有的解密配置源
			environment.getPropertySources().remove(NACOS_PASSWORD_DECRYPT);
			Properties properties = new Properties();
			NACOS_PASSWORD_SET.forEach(key -> {
				// The empty default lets absent keys fall through the blank check below.
				String value = environment.getProperty(key, "");
				if(StringUtils.isNotBlank(value)) {
					try{
						String decrypt = RSAUtils.decrypt(value);
						properties.put(key, decrypt);
					} catch (Exception e) {
						// A key that fails to decrypt is logged with its root cause and omitted,
						// so its encrypted value stays in effect.
						log.error("解密失败{}", (ExceptionUtils.getRootCause(e) != null ? ExceptionUtils.getRootCause(e) : e).toString());
					}
				}
			});

			// 解密后的配置项重新放入环境中
			PropertiesPropertySource propertiesPropertySource = new PropertiesPropertySource(NACOS_PASSWORD_DECRYPT, properties);
			// addFirst gives this source the highest precedence. It is added even when empty.
			environment.getPropertySources().addFirst(propertiesPropertySource);
		}
	}

	@Override
	public int getOrder() {
		// The lowest possible order value sorts this initializer ahead of other ordered
		// initializers.
		return Integer.MIN_VALUE;
	}
}
