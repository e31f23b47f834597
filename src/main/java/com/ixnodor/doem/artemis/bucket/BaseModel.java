/*
 * Payload contract for bucket messages: each model reports its hash column names.
 */
package com.ixnodor.doem.artemis.bucket;

public interface BaseModel {
	public String[] getHashColumns();
}
