package edu.bellalia.IQ.client.impl;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which keys this client read under each internal key, so an invalidation finds them. */
public class InternalKey2KeyMapper{
	private final ConcurrentHashMap<String,Set<String>> internalKey2Keys=new ConcurrentHashMap<String,Set<String>>();

	public void addInternalKeys2Key(String key, Set<String> internalKeys){
		for(String internalKey:internalKeys){
			// computeIfAbsent with a concurrent set allows readers on several threads. Entries are
			// only ever added in this class.
			internalKey2Keys.computeIfAbsent(internalKey, k->ConcurrentHashMap.<String>newKeySet()).add(key);
		}
	}

	public Set<String> getKeys(String internalKey){
		// An unknown internal key gives an immutable empty set, so callers must not add to the
		// result.
		return internalKey2Keys.getOrDefault(internalKey, Collections.<String>emptySet());
	}
}
