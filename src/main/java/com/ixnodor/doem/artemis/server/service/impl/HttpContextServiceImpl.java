/*
 * Returns the request from the current QBit HTTP context, as an Optional, by creating a new
 * HttpContext on each call.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.service.HttpContextService;

import io.advantageous.qbit.http.HttpContext;
import io.advantageous.qbit.http.request.HttpRequest;

import java.util.Optional;

public class HttpContextServiceImpl implements HttpContextService
{

    @Override
    public Optional<HttpRequest> getHttpRequest() throws Exception {
        Optional<HttpRequest> req = new HttpContext().getHttpRequest() ;
        return req;
    }
}
