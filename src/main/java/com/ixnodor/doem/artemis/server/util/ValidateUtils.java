package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.server.exception.HttpException;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 参数校验
 */
public class ValidateUtils {

    /**
     * Rejects a null or empty (text, collection, map, array) value with a 400 "<name>不能为空".
     */
    public static void checkNotNull(Object value, String name) throws HttpException {
        if (ObjectUtils.isEmpty(value)) {
            throw new HttpException(400, name + "不能为空");
        }
    }
}
