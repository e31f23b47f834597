/*
 * Builds a compact random identifier from a random UUID.
 */
package com.ixnodor.doem.artemis.server.util;

import cn.hutool.core.codec.Base62;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 短UUID：随机 UUID 的 128 位以 Base62 表示（至多 22 个字母数字字符），唯一性与 UUID 相同
 */
public class ShortUUID {

    public static String generate() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16);
        // Both 64-bit halves go big-endian into 16 bytes, so all 128 bits are encoded.
        bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return Base62.encode(bytes.array());
    }
}
