/*
 * Turns serializable objects into byte arrays and back, using commons-lang3.
 */
package com.ixnodor.doem.artemis.server.util;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Java 序列化，用于 Kafka 桶消息的编解码。只能读取本程序自己写入的数据：反序列化会实例化字节中指定的类。
 */
public class SerializeUtil {

    public static byte[] serialize(Serializable object) {
        return SerializationUtils.serialize(object);
    }

    public static <T> T deserialize(byte[] data, Class<T> clazz) {
        // clazz.cast throws ClassCastException when the bytes hold an object of another type.
        return clazz.cast(SerializationUtils.deserialize(data));
    }
}
