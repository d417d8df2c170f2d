/*
 * Wraps a cached object with an absolute expiry, set to construction time plus the given seconds;
 * isExpired compares it with now.
 */
package org.dalmevex.lib.cache;

import java.util.Calendar;
import java.util.Date;

public class CacheItem {

	private Object object;

	private Date expire;

	public CacheItem(Object object, int expiration) {
		this.object = object;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, expiration);
		this.expire = c.getTime();
	}

	public Object getObject() {
		return object;
	}

	public boolean isExpired() {
		return expire.before(new Date());
	}
}
