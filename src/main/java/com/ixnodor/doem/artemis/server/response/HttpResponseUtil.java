package com.ixnodor.doem.artemis.server.response;

import com.ixnodor.doem.artemis.server.exception.HttpException;

/**
 * Builds controller replies. response/responseFail/responseError carry data with status success,
 * fail or error; throwException makes the exception a controller throws for an HTTP error.
 */
public class HttpResponseUtil {

    private HttpResponseUtil() {
    }

    public static <T> SendResponse<T> response(Class<T> type, T data) {
        return new SendResponse<>(type, data, SendStatus.SUCCESS);
    }

    public static <T> SendResponse<T> response(T data) {
        return new SendResponse<>(null, data, SendStatus.SUCCESS);
    }

    public static <T> SendResponse<T> responseFail(Class<T> type, T data) {
        return new SendResponse<>(type, data, SendStatus.FAIL);
    }

    public static <T> SendResponse<T> responseError(Class<T> type, T data) {
        return new SendResponse<>(type, data, SendStatus.ERROR);
    }

    public static <T> SendResponse<T> responseErrorWithMsg(Class<T> type, T data, String msg) {
        return new SendResponse<>(type, data, SendStatus.ERROR, msg);
    }

    /** HTTP status httpCode with the message of result code statusCode (see ResultMap). */
    public static HttpException throwException(int httpCode, int statusCode) {
        return new HttpException(httpCode, statusCode);
    }

    /** HTTP status httpCode with the given message. */
    public static HttpException throwException(int httpCode, String message) {
        return new HttpException(httpCode, message);
    }
}
