/*
 * Process-wide registry of named buckets and their context factories. Its send helpers wrap a
 * payload into a bucket message with a fresh random UUID and the given action name, then push or
 * publish it to the bucket registered under that name. Overloads differ in whether a transformer
 * first turns data into a model, whether a handler or before-sending processor is attached, and
 * whether one item or a list is sent. For an unregistered name the method logs an error and drops
 * the data without throwing.
 */
package com.ixnodor.doem.artemis.bucket;

import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BucketManager {
	
	private static final Logger log = LoggerFactory.getLogger(BucketManager.class);

	private static BucketManager instance;

	/**
	 * Both maps are keyed by the same bucket name and filled together by registBucket, so
	 * registering a name again replaces both entries.
	 */
	private Map<String, Bucket> bucketMap = new ConcurrentHashMap<>();
	private Map<String, ContextFactory> contextFactoryMap = new ConcurrentHashMap<>();

	
	public synchronized static BucketManager getInstance() {
		if(instance == null) {
			instance = new BucketManager();
		}
		return instance;
	}
	
	public void registBucket(String bucketName, Bucket bucket, ContextFactory contextFactory) {
		bucketMap.put(bucketName, bucket);
		contextFactoryMap.put(bucketName, contextFactory);
	}
	
	/**
	 * Returns a new list copied from the current keys, so later registrations don't change it.
	 */
	public List<String> getBucketIdSet() {
		return new ArrayList<>(bucketMap.keySet());
	}
	
	public Bucket getBucket(String bucketName) {
		return bucketMap.get(bucketName);
	}
	
	public ContextFactory getContextFactory(String bucketName) {
		return contextFactoryMap.get(bucketName);
	}

	public <T, S extends BaseModel> void send(String bucketName, String actionName, T data, Handler<Object> handler, BucketModelTransformer<T, S> transformer) {
		Bucket bucket = this.getBucket(bucketName);
		// On a missing bucket this returns before push, so the handler is never invoked.
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		// The transformer runs only after the bucket lookup succeeds, so an unknown bucket name
		// never triggers a transform call.
		S bm = transformer.transform(data);
		BucketMessage<S> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName);
		bucket.push(message, handler);
	}
	
	/*
	 * transformer 将数据对象转换为BucketModel
	 */
	public <T, S extends BaseModel> void send(String bucketName, String actionName, T data, BucketModelTransformer<T, S> transformer) {
		Bucket bucket = this.getBucket(bucketName);
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		S bm = transformer.transform(data);
		BucketMessage<S> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName);
		bucket.push(message);
	}
	
	public <T, S extends BaseModel> void sendAll(String bucketName, String actionName, List<T> data, BucketModelTransformer<T, S> transformer) {
		Bucket bucket = this.getBucket(bucketName);
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		// Each item gets its own UUID, and the whole list goes to the bucket in one pushAll call,
		// even when the list is empty; data must not be null.
		List<BucketMessage<?>> l = new ArrayList<>();
		for(T t : data) {
			S bm = transformer.transform(t);
			BucketMessage<S> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName);
			l.add(message);
		}
		bucket.pushAll(l);
	}

	public <T extends BaseModel> void send(String bucketName, String actionName, T data) {
		Bucket bucket = this.getBucket(bucketName);
		T bm = data;
		BucketMessage<T> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName);
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		bucket.push(message);
	}

	/* 
	 * 使用处理前方法封装Message
	 */
	public <T extends BaseModel> void send(String bucketName, String actionName, T data, BeforeSendingProcesser<T> beforeSendingProcesser) {
		Bucket bucket = this.getBucket(bucketName);
		T bm = data;
		// The processor is stored in a transient field of the message, so it is lost if the
		// message is serialized or cloned.
		BucketMessage<T> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName, beforeSendingProcesser);
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		bucket.push(message);
	}

	public <T extends BaseModel> void publish(String bucketName, String actionName, T data) {
		Bucket bucket = this.getBucket(bucketName);
		T bm = data;
		BucketMessage<T> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName);
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		bucket.publish(message);
	}

	public <T extends BaseModel> void sendAll(String bucketName, String actionName, List<T> data) {
		Bucket bucket = this.getBucket(bucketName);
		if (bucket == null) {
			log.error("BucketManager send bucket is null");
			return;
		}
		List<BucketMessage<?>> l = new ArrayList<>();
		for(T bm : data) {
			BucketMessage<T> message = new BucketMessage<>(UUID.randomUUID().toString(), bm, actionName);
			l.add(message);
		}
		bucket.pushAll(l);
	}
	
}
