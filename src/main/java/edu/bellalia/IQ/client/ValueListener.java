package edu.bellalia.IQ.client;

/** Turns a value into bytes and back, so a client can copy a value from another. */
public interface ValueListener<V>{
	/**
	 * deserialize(serialize(v)) must give an equal value, since a peer's copy is rebuilt from
	 * these bytes. null is never passed to either method.
	 */
	byte[] serialize(V value);

	V deserialize(byte[] bytes);
}
