/*
 * Maps a string to a slot in [0, size) by mixing bits of its hashCode, so that equal strings
 * always get the same slot for a given size. hashColumn must be non-null and size must be
 * positive.
 */
package com.ixnodor.doem.artemis.bucket;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class StringHashUtil {

	public static int index(String hashColumn, int size) {
		
		int hashCode = hashColumn.hashCode();
		// Folds the high 16 bits into the low bits; a second fold by 8 follows, so the upper bits
		// also affect small moduli.
		hashCode = hashCode ^ (hashCode >> 16);  

		// keep the index within [0, size) for negative hash codes
		return Math.abs((hashCode ^ (hashCode >> 8))% size);
	}

	/**
	 * Distribution check: hashes 100,000,000 generated strings into 12 slots and prints the count
	 * per slot as JSON.
	 */
	public static void main(String[] args) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < 100000000; i ++) {
			String s = "asdfasdf" + i;
			int index = StringHashUtil.index(s, 12);
			if (!map.containsKey(index)) {
				map.put(index, 1);
			}else {
				int nn = map.get(index) + 1;
				map.put(index, nn);
			}
		}
		System.out.println(JSON.toJSONString(map));
	}
}
