/*
 * Batch of messages taken from one bucket slot, with the slot index used to find it again when the
 * batch is committed or rolled back. The size is fixed when the batch is built. An exception can
 * be attached for rollback logging. main is a timing check of fastjson serialization.
 */
package com.ixnodor.doem.artemis.bucket;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Task<M> {
	private static final Logger log = LoggerFactory.getLogger(Task.class);
	private String bucketName;
	private int index;
	private List<M> tasks = new LinkedList<M>();
	/**
	 * A snapshot of tasks.size() taken in the constructor; LocalTaskBucket.commitTask removes this
	 * many messages even if the list changes later.
	 */
	private int size;
	private Exception rollbackException;
	public Task (String bucketName, int index, List<M> tasks) {
		this.bucketName = bucketName;
		this.index = index;
		this.tasks = tasks;
		this.size = tasks.size();
	}
	
	public int getIndex() {
		return index;
	}
	public List<M> getTask(){
		return tasks;
	}
	public int size() {
		return size;
	}
	public String getBucketName() {
		return bucketName;
	}

	public Exception getRollbackException() {
		return rollbackException;
	}

	public void setRollbackException(Exception rollbackException) {
		this.rollbackException = rollbackException;
	}

	/**
	 * Builds 200 maps of 100 entries each, then prints how long JSON serialization took and the
	 * size of the output in bytes.
	 */
	public static void main(String[] args) throws CloneNotSupportedException {
		Map<String, Map<String, String>> mgm = new HashMap<String, Map<String,String>>();
		for (int i = 0; i < 20000; i ++) {
			String key = (i % 200 )+ "";
			Map<String, String> mm = mgm.get(key);
			if (mm == null) {
				mm = new HashMap<String, String>();
				mgm.put(key, mm);
			}
			mm.put("4559bb0747008544df074052980a3ac3" + i, "CRITICAL");
			
		}

		long timestamp = System.currentTimeMillis();
		String ss = JSON.toJSONString(mgm);
		System.out.println(System.currentTimeMillis() - timestamp +" "+  ss.getBytes().length);
	}
}
