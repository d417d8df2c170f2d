/*
 * Abstract lazy-loading cache. get returns the stored object while its CacheItem is unexpired;
 * otherwise it calls the subclass's load and stores the result with the current expiration in
 * seconds, which defaults to 60.
 */
package org.dalmevex.lib.cache;

import java.util.HashMap;
import java.util.Map;

public abstract class Cache {

	private final Map<String, CacheItem> data = new HashMap<String, CacheItem>();

	private int expiration = 60;

	public void setExpiration(int expiration) {
		this.expiration = expiration;
	}

	public int getExpiration() {
		return expiration;
	}

	public Object get(String name) {
		CacheItem item = data.get(name);
		if (item == null || item.isExpired()) {
			Object obj = load(name);
			// A null load result is stored as a null entry, so the next get calls load again.
			if (obj == null) {
				item = null;
			} else {
				item = new CacheItem(obj, expiration);
			}
			data.put(name, item);
		}
		return item != null ? item.getObject() : null;
	}

	public void clear() {
		data.clear();
	}

	public abstract Object load(String name);
}
