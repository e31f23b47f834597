/*
 * Read-only view of a bucket message handed to an Action: the constructor copies the model, reply
 * address, identity, index and bucket size once, and leaves out the action name, the uuid and the
 * before-sending processor.
 */
package com.ixnodor.doem.artemis.bucket;

public class ActionMessage<T extends BaseModel> {
	private T model;
	private String identity;
	private int bucketSize;
	private int index;
	private ReplyAddress replyAddress;
	
	public ActionMessage(BucketMessage<T> msg) {
		this.model = msg.getModel();
		this.replyAddress = msg.getReplyAddress();
		this.identity = msg.getIdentity();
		this.index = msg.getIndex();
		this.bucketSize = msg.getBucketSize();
	}
	
	public T getModel() {
		return model;
	}

	public ReplyAddress getReplyAddress() {
		return replyAddress;
	}

	public String getIdentity() {
		return identity;
	}

	public int getBucketSize() {
		return bucketSize;
	}

	public int getIndex() {
		return index;
	}
}
