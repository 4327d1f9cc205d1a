package edu.bellalia.IQ.client;

/**
 * Clients sharing keys must use the same mapping, since leases on an internal key meet only on the
 * core it maps to.
 */
public interface InternalKey2CoreMapper{
	/** The "host:port" of the core that serves this internal key. */
	String internalKey2Core(String internalKey);
}
