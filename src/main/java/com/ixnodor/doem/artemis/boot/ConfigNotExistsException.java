package com.ixnodor.doem.artemis.boot;

/**
 * A setting that a one-argument {@link Config} getter asked for is absent. Unchecked, so callers
 * need not declare it.
 */
public class ConfigNotExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigNotExistsException(String message) {
        super(message);
    }
}
