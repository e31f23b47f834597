/*
 * Serializable envelope for one bucket item. It holds the model, the action name, a uuid fixed at
 * construction, and the reply address, identity, bucket size and index, which only the setters
 * fill. The optional before-sending processor is transient, so it survives neither Java
 * serialization nor clone.
 */
package com.ixnodor.doem.artemis.bucket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BucketMessage<T extends BaseModel> implements Cloneable, Serializable {

	private static final long serialVersionUID = -120748897965722469L;
	private T model;
	private String action;
	private ReplyAddress replyAddress;
	private String identity;
	private int bucketSize;
	private int index;
	private String uuid;  // 唯一标识符
	private transient BeforeSendingProcesser<T> beforeSendingProcesser;
	
	public BucketMessage() {
		
	}
	
	public BucketMessage(String uuid, T model, String action) {
		super();
		this.uuid = uuid;
		this.model = model;
		this.action = action;
	}
	
	public BucketMessage(String uuid, T model, String action, BeforeSendingProcesser<T> beforeSendingProcesser) {
		super();
		this.uuid = uuid;
		this.model = model;
		this.action = action;
		this.beforeSendingProcesser = beforeSendingProcesser;
	}

	public T getModel() {
		return model;
	}

	public void setModel(T model) {
		this.model = model;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Delegates to the model, so on a message built with the no-arg constructor and no setModel
	 * this throws NullPointerException.
	 */
	public String[] getHashColumns() {
		return model.getHashColumns();
	}

	public ReplyAddress getReplyAddress() {
		return replyAddress;
	}

	public void setReplyAddress(ReplyAddress replyAddress) {
		this.replyAddress = replyAddress;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public int getBucketSize() {
		return bucketSize;
	}

	public void setBucketSize(int bucketSize) {
		this.bucketSize = bucketSize;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getUuid() {
		return uuid;
	}

	public BeforeSendingProcesser<T> getBeforeSendingProcesser() {
		return beforeSendingProcesser;
	}

	public void setBeforeSendingProcesser(BeforeSendingProcesser<T> beforeSendingProcesser) {
		this.beforeSendingProcesser = beforeSendingProcesser;
	}

	/**
	 * Does nothing when no processor is set; otherwise it passes the current model and identity,
	 * and identity is null unless setIdentity ran first.
	 */
	public void processBeforeSend() {
		if (beforeSendingProcesser != null) {
			beforeSendingProcesser.process(model, identity);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public BucketMessage<T> clone() {
		// Deep copy through an in-memory serialize and deserialize round trip. The model and reply
		// address must be serializable, and any failure prints the stack trace and returns null
		// instead of throwing.
		try {
			// 将该对象序列化成流,因为写在流里的是对象的一个拷贝，而原对象仍然存在于JVM里面。所以利用这个特性可以实现对象的深拷贝
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(this);
			out.close();
			// 将流反序列化成对象
			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			ObjectInputStream in = new ObjectInputStream(bin);
			Object ret = in.readObject();
			in.close();
			// The copy has a null before-sending processor because that field is transient.
			return (BucketMessage<T>) ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
