package com.ixnodor.doem.artemis.server.util;

import cn.hutool.core.io.resource.ResourceUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 返回码对应的提示信息，取自类路径下的 messages.properties（UTF-8，键为 ResultMap 中的返回码）
 */
public class MessageUtils {
    private static final Properties MESSAGES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (Reader reader = ResourceUtil.getReader("messages.properties", StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * The message for code; a code with no message comes back as its own digits.
     */
    public static String getMsg(int code) {
        String key = String.valueOf(code);
        return MESSAGES.getProperty(key, key);
    }
}
