/*
 * Returns a password RSA-decrypted or unchanged, depending on the global.encryp setting in an
 * injected Config.
 */
package com.ixnodor.doem.artemis.boot;

import com.ixnodor.cwop.security.RSAUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RSA解密工具类
 *
 **/
@Component
public class RSAUtil {
	private static final Logger log = LoggerFactory.getLogger(RSAUtil.class);

	@Autowired
	private Config conf;

	/**
	 * Returns this so the setter can be chained when the class is built outside injection.
	 */
	public RSAUtil setConf(Config conf) {
		this.conf = conf;
		return this;
	}

	public String getDecryptPassword(String password) {
		String decipherText = null;
		try {
			// Decrypts only when global.encryp exists and its trimmed value is "true"; otherwise
			// the input is returned as is.
			decipherText = (conf.hasPath("global.encryp")
					&& "true".equals(conf.getString("global.encryp").trim())) ? RSAUtils.decrypt(password)
					: password;
		} catch (Exception e) {
			log.error("解密失败--> ", e);
		}
		// After a decryption failure this is null, not the original password.
		return decipherText;
	}

}
