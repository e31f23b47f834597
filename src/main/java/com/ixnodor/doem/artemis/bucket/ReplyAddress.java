/*
 * Serializable holder for a reply destination, so it can travel inside a message.
 * MessageReplyHandler.reply only delivers when the held object is a String.
 */
package com.ixnodor.doem.artemis.bucket;

import java.io.Serializable;

public class ReplyAddress implements Serializable {
	private static final long serialVersionUID = 4131917345874702480L;
	private Object address;
	
	public ReplyAddress(Object address) {
		this.address = address;
	}
	
	public Object getAddress() {
		return address;
	}
	
	public void setAddress(Object address) {
		this.address = address;
	}
	
}
