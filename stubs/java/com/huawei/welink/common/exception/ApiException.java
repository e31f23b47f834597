// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.common.exception;

/** A WeLink API call failed (network or HTTP error). */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(Throwable cause) {
        super(cause);
    }
}
