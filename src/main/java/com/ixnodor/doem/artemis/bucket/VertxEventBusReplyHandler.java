/*
 * Routes replies over the Vert.x event bus. send registers a one-shot consumer on a freshly
 * generated address and returns that address, and reply sends a message to such an address, where
 * the consumer passes it to the caller's handler. The event bus comes from a shared Vert.x
 * instance and is held in a static field.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.dpm.common.util.CommonUtils;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageConsumer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VertxEventBusReplyHandler extends MessageReplyHandler {
    private static final Logger log = LoggerFactory.getLogger(VertxEventBusReplyHandler.class);

    private static EventBus eb = CommonUtils.getVertx().eventBus();

    private AtomicLong replySequence = new AtomicLong();

    @Override
    public <T> ReplyAddress send(BucketMessage<?> t, Handler<T> handler) {
        // A random UUID followed by this instance's counter. The BucketMessage argument plays no
        // part in the address.
        String id = "__vertxeventbusreplyhandler.reply." + UUID.randomUUID() + Long.toString(replySequence.incrementAndGet());
        // The consumer is unregistered after the first reply. Handler exceptions, including a failed cast
        // to T, are logged by message only.
        MessageConsumer<Object> consumer = eb.consumer(id);
        consumer.handler(message -> {
            try {
                Object msg = message.body();
                handler.handle((T) msg);
            } catch (Exception e) {
                log.error(e.getMessage());
            } finally {
                consumer.unregister();
            }

        });
        return new ReplyAddress(id);
    }

    @Override
    public <T> void reply(Object replyAddress, T replyMessage) {
        // The address must be a String, since the cast fails on anything else. Because eb.send is
        // used, only one consumer registered on that address receives the message.
        eb.send((String) replyAddress, replyMessage);
    }
}
