package com.ixnodor.doem.artemis.server.exception;

import lombok.Getter;

/**
 * A business rule was broken, e.g. a name failed validation. code is a status or result code;
 * the message-only form uses 400.
 */
@Getter
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public BaseException(String message) {
        this(400, message);
    }

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }
}
