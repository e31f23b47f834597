package com.ixnodor.doem.artemis.server.service;

import io.advantageous.qbit.http.request.HttpRequest;

import java.util.Optional;

/**
 * http 上下文服务
 */
public interface HttpContextService {

  /**
   * 获取当前的回话
   *
   * @throws Exception
   */
  Optional<HttpRequest> getHttpRequest() throws Exception;
}
