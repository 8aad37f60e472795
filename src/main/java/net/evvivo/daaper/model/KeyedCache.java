/*
 * Read-through cache over an LRU map that the subclass creates. get returns a cached value, or
 * else calls load and stores any non-null result. Every map access holds one lock, so load also
 * runs under it.
 */
package net.evvivo.daaper.model;

public abstract class KeyedCache<K, V> 
{
	private final String tag = getClass().getSimpleName();
	
	private final LRULinkedHashMap<K, V> cache;
	private final Object lock = new Object();
	
	protected KeyedCache()
	{
		cache = createCache();
	}
	
	protected abstract LRULinkedHashMap<K, V> createCache();
	
	final V get(K key)
	{
		synchronized (lock)
		{
			V value = cache.get(key);
			if (value != null)
			{
				String.format("cache hit on key %s", key.toString());
			}
			else
			{
				value = load(key);
				// Null results are not stored, so a missing key calls load again on the next get.
				if (value != null)
				{
					cache.put(key, value);
				}
			}
	
			return value;
		}
	}

	protected abstract V load(K key);
	
	protected final V put(K key, V value)
	{
		synchronized (lock)
		{
			return cache.put(key, value);
		}
	}
	
	protected final V remove(K key)
	{
		synchronized (lock)
		{
			return cache.remove(key);
		}
	}
}
