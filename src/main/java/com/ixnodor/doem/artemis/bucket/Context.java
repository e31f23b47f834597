/*
 * Context passed to each Action, offering a single commit operation.
 */
package com.ixnodor.doem.artemis.bucket;

public abstract class Context {
	
	public abstract void commit();
}
