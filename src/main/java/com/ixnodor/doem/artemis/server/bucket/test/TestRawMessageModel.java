/*
 * Same shape as TestRawMessageGroupModel: lombok @Data generates the identity accessors, and
 * getHashColumns wraps the identity in a one-element array.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;

import lombok.Data;

/**
 * ignite queue message
 */
@Data
public class TestRawMessageModel implements BaseModel, Serializable {

  private static final long serialVersionUID = 211847670552344433L;
  private String identity;

  @Override
  public String[] getHashColumns() {
    return new String[] { getIdentity() };
  }
}
