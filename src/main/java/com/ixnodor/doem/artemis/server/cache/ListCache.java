/*
 * Extends Cache with a lookup returning all values held under one key.
 */
package com.ixnodor.doem.artemis.server.cache;

import java.util.List;

public interface ListCache<K, V> extends Cache<K, V> {

	List<V> list(K id);

}
