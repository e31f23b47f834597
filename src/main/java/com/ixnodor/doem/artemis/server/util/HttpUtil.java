package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;

/**
 * The exception a controller throws for an HTTP error; the same as HttpResponseUtil.throwException.
 */
public class HttpUtil {

    /** HTTP status httpCode with the message of result code statusCode (see ResultMap). */
    public static HttpException throwException(int httpCode, int statusCode) {
        return HttpResponseUtil.throwException(httpCode, statusCode);
    }

    /** HTTP status httpCode with the given message. */
    public static HttpException throwException(int httpCode, String message) {
        return HttpResponseUtil.throwException(httpCode, message);
    }
}
