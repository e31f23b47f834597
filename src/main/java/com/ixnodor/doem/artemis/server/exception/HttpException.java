package com.ixnodor.doem.artemis.server.exception;

import com.ixnodor.doem.artemis.server.response.ResultMap;
import com.ixnodor.doem.artemis.server.util.MessageUtils;

import java.text.MessageFormat;

import org.springframework.web.server.ResponseStatusException;

/**
 * A request failed with an HTTP status (httpCode) and a result code (statusCode, see ResultMap).
 * Given a result code, the message is its text from MessageUtils, with {0}, {1}... filled from
 * args; given a message, the result code is 100001. Thrown out of a controller, Spring answers
 * with httpCode and the message as reason.
 */
public class HttpException extends ResponseStatusException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    /** httpCode 500. */
    public HttpException(String message) {
        this(500, message);
    }

    public HttpException(int httpCode, String message) {
        super(httpCode, message, null);
        this.statusCode = ResultMap.SYSTEM_ERROR;
    }

    public HttpException(int httpCode, int statusCode) {
        super(httpCode, MessageUtils.getMsg(statusCode), null);
        this.statusCode = statusCode;
    }

    public HttpException(int httpCode, int statusCode, String[] args) {
        super(httpCode, MessageFormat.format(MessageUtils.getMsg(statusCode), (Object[]) args), null);
        this.statusCode = statusCode;
    }

    public int getHttpCode() {
        return getRawStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The message alone, without the status that ResponseStatusException puts in front. */
    @Override
    public String getMessage() {
        return getReason();
    }
}
