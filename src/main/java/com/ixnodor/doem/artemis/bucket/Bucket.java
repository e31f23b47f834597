/*
 * Queue contract for bucket messages: push single messages, lists, or a message with a result
 * handler, publish, and poll tasks that are later committed or rolled back.
 */
package com.ixnodor.doem.artemis.bucket;

import io.vertx.core.Handler;

import java.util.List;

public interface Bucket {
	
	public void setTaskSchedulStrategy(BucketTaskSchedulStrategy<BucketMessage<?>> taskSchedulStrategy);
	
	public void publish(BucketMessage<?> msg);

	public void push(BucketMessage<?> msg);
	
	public void pushAll(List<BucketMessage<?>> l);
	
	public <T> void push(BucketMessage<?> msg, Handler<T> handler);
	
	public void commitTask(Task<BucketMessage<?>> t);

	public void rollback(Task<BucketMessage<?>> t);
	
	public Task<BucketMessage<?>> pollTask();
	
}
