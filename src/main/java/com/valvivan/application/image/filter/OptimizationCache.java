/*
 * Bounded map of computed colours keyed by arbitrary objects, with every method synchronized on
 * the instance.
 */
package com.valvivan.application.image.filter;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class OptimizationCache {

	private Map<Object, Color> map = new LinkedHashMap<Object, Color>();
	private int maximumSize = 1000;
	
	public OptimizationCache(int maximumSize){ this.maximumSize = maximumSize; }

	public OptimizationCache(){ this(1000); }
	
	public synchronized Color get(Object key){ return map.get(key); }
	
	public synchronized void put(Object key, Color newPixelColor){
		// Only new keys are inserted; once the size passes the maximum, the oldest insertion is
		// evicted, and reads do not refresh the order.
		if ( map.putIfAbsent(key, newPixelColor) == null )
			if ( map.size() > maximumSize ){
				Object firstKey = map.keySet().iterator().next();
				map.remove(firstKey);
			}
	}
	
	public synchronized void clear(){ map.clear(); }
	
}
