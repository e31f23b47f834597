// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.util;

import io.advantageous.qbit.http.HttpStatusCodeException;

public class HttpUtil {

    /**
     * Builds (does not throw) an exception carrying the HTTP status code and message; callers write
     * {@code throw HttpUtil.throwException(..)}.
     */
    public static RuntimeException throwException(int httpCode, String message) {
        return new HttpStatusCodeException(httpCode, message);
    }
}
