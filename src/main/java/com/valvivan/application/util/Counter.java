package com.valvivan.application.util;

import java.util.HashMap;
import java.util.Map;

/**
 * To be used when sequentially updated counters are wanted.
 */
public class Counter {

	/**
	 * One counter per key, shared by all callers. Keys are matched by equals and hashCode.
	 */
	private static Map<Object, Long> countByKey = new HashMap<Object, Long>();

	/**
	 * @param key something allowing to identify a counter for which we want to get its next value.
	 * @return the next value of the counter identified by the given key.
	 */
	public synchronized static long next(Object key) {
		if (!countByKey.containsKey(key))
			countByKey.put(key, 0L);

		long lastCount = countByKey.get(key);
		long newCount;

		// After Long.MAX_VALUE the counter wraps to 0 instead of overflowing to a negative value.
		if (lastCount == Long.MAX_VALUE)
			newCount = 0L;
		else
			newCount = lastCount + 1;

		countByKey.put(key, newCount);

		// Returns the value before the increment, so the first call for a key returns 0.
		return lastCount;
	}

	/**
	 * @param key identifies the counter for which we want to get its current value.
	 * @return the current counter value, that is the value that the next call to {@link Counter#next(Object)} will
	 *         return.
	 */
	public synchronized static long getCurrent(Object key) {
		// The key must already have been passed to next; otherwise unboxing the missing value
		// throws NullPointerException.
		return countByKey.get(key);
	}

}
