/*
 * A serializable message holding one identity string; getHashColumns returns a one-element array
 * with that identity, holding null when it was never set.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;

import lombok.Data;

/**
 * ignite queue message
 */
@Data
public class TestRawMessageGroupModel implements BaseModel, Serializable {

  private static final long serialVersionUID = 1438005490987027845L;
  private String identity;

  @Override
  public String[] getHashColumns() {
    return new String[] { getIdentity() };
  }
}
