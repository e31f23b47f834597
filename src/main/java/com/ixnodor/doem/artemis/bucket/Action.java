/*
 * Contract for handling one action message within a shared context.
 */
package com.ixnodor.doem.artemis.bucket;

public interface Action<T extends ActionMessage<?>> {
	
	public void execute(T msg, Context context);

}
