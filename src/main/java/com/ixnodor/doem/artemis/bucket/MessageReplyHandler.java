/*
 * Abstract reply channel: send registers a handler for a message and returns the ReplyAddress to
 * store on it, and reply delivers an answer to an address. The static reply acts only when the
 * address is a String, dispatching through a new VertxEventBusReplyHandler; a null or non-string
 * address is ignored.
 */
package com.ixnodor.doem.artemis.bucket;

import io.vertx.core.Handler;

public abstract class MessageReplyHandler {
	
	abstract <T> ReplyAddress send(BucketMessage<?> message, Handler<T> handler);
	abstract <T> void reply(Object address, T replyMessage);
	
	public static <T> void reply(ReplyAddress replyAddress, T replyMessage) {
		if (replyAddress != null && replyAddress.getAddress() instanceof String) {
			MessageReplyHandler replyHandler = new VertxEventBusReplyHandler();
			replyHandler.reply(replyAddress.getAddress(), replyMessage);
		}
	}
	
}
