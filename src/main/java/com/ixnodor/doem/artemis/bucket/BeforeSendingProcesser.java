/*
 * Hook that BucketMessage.processBeforeSend runs with the message's model and identity.
 */
package com.ixnodor.doem.artemis.bucket;

public interface BeforeSendingProcesser<T extends BaseModel> {
	
	public void process(T model, String identity);
}
