package edu.bellalia.IQ.client;

/** The caller's cache. */
public interface CacheListener<V>{
	/**
	 * null means not cached. The callback server then answers a peer's copy request with null.
	 */
	V get(String key);

	/** cache is true only when the cores allowed caching the value. */
	void put(String key, V value, boolean cache);

	/** Called when a core invalidates the key; returns the value removed. */
	V remove(int tid, long cid, String coreAddr, String key);
}
