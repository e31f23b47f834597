package com.ixnodor.doem.artemis.server.util;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * MD5 摘要
 */
public class Md5Util {

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lower-case hex characters.
     */
    public static String encoding(String text) {
        return DigestUtil.md5Hex(text);
    }
}
