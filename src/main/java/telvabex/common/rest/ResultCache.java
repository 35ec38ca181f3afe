package telvabex.common.rest;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache search results for the specified IDs, so that subset querying can be
 * supported. For example, you can query for IDs 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
 * one query, but only fetch 1 to 5 in the first request. You can then query for
 * the rest of the IDs later on, without processing the query again, but
 * returning the data from the cache.
 * 
 * @param <T> Result type
 */
public class ResultCache<T> {
	
	private class CacheEntry {
		
		/**
		 * Epoch milliseconds of the last store or fetch hit.
		 */
		public long lastAccessed;
		public List<T> data;
		
		public CacheEntry(List<T> data) {
			this.lastAccessed = (new Date()).getTime();
			this.data = data;
		}
	}
	
	
	/**
	 * Hashtable, and every access also goes through synchronized methods.
	 */
	private Map<String, CacheEntry> resultCache = new Hashtable<String, ResultCache<T>.CacheEntry>();

	/**
	 * 5 minutes, i.e. 300000 ms without a fetch before an entry is dropped.
	 */
	private static final long MAX_AGE = 5 * 60000L;


	/**
	 * Fetch a result from the cache using the specified key.
	 * 
	 * @param key Cache key to use
	 * @return Cached data, or null if not in the cache
	 */
	public synchronized List<T> fetch(String key) {
		CacheEntry cacheEntry = resultCache.get(key);
		if (cacheEntry != null) {
			// Refreshed before ageing so that this entry survives the sweep.
			cacheEntry.lastAccessed = (new Date()).getTime();

			ageCache();
			
			return cacheEntry.data;
		}

		ageCache();
		return null;
	}

	public synchronized void store(String key, List<T> data) {
		ageCache();
		resultCache.put(key, new CacheEntry(data));
	}

	
	/**
	 * Expiry runs only during fetch and store; nothing removes entries between calls. Iterates
	 * over a copy of the keys so that removal does not disturb the loop.
	 */
	private void ageCache() {
		long now = (new Date()).getTime();
		
		Set<String> keys = new HashSet<String>(resultCache.keySet());
		for(String key: keys) {
			CacheEntry cacheEntry = resultCache.get(key);
			if (now - cacheEntry.lastAccessed > MAX_AGE) {
				resultCache.remove(key);
			}
		}
	}
	
	/**
	 * Create cache key based on a given set of parameters
	 * 
	 * @param objects Parameters to join together to make a cache key
	 * @return String key
	 */
	public static String createKey(Object[] objects) {
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < objects.length; i++) {
			Object obj = objects[i];
			if (i > 0) {
				sb.append("_");
			}
			// null becomes "*", e.g. {5, null, "a"} gives "5_*_a".
			sb.append((obj != null) ? obj.toString() : "*");
		}
		return sb.toString();
	}
	
	
	/**
	 * Create cache key based on a given set of parameters
	 * 
	 * @param params Standard query params to append
	 * @param objects Parameters to join together to make a cache key
	 * @return String key
	 */
	public static String createKey(StdQueryParams params, Object[] objects) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(params.cacheKey());
		// The separator is added only when the standard params contribute text.
		if (sb.length() > 0) {
			sb.append("_");
		}
		sb.append(createKey(objects));
		return sb.toString();
	}
}
