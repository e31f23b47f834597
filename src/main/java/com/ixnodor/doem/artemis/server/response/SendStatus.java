/*
 * Outcome of a send, whose toString gives the lowercase word success, fail or error.
 */
package com.ixnodor.doem.artemis.server.response;

public enum SendStatus {
  SUCCESS("success"),
  FAIL("fail"),
  ERROR("error");

  private final String status;

  private SendStatus(String status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return status;
  }
}
