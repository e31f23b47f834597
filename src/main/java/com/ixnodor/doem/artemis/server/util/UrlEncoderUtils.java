package com.ixnodor.doem.artemis.server.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 查询参数的 URL 解码
 */
public class UrlEncoderUtils {

    /**
     * Decodes an application/x-www-form-urlencoded UTF-8 value ("+" becomes a space).
     */
    public static String decodeParam(String param) {
        return URLDecoder.decode(param, StandardCharsets.UTF_8);
    }
}
