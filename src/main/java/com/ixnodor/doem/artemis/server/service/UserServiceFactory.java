/*
 * Supplies the UserService in use; each create call builds a new UserDoucServiceImpl.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.service.impl.UserDoucServiceImpl;

public class UserServiceFactory {

  /**
   * 创建
   *
   * @return UserService
   */
  public static UserService create() {
    return new UserDoucServiceImpl();
  }
}
