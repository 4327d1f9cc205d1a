package edu.bellalia.IQ.client;

import edu.bellalia.IQ.client.impl.ILeaseContext;

import java.util.Set;

/** A client of the cores: I leases for reads, Q leases for writes. */
public interface IQClient<V>{
	/**
	 * lockSize must be at least 1. Port 0 lets the system choose the callback port.
	 */
	long setup(int numWorkerQueues, int numWorkersPerQueue,
			int initNumSockets, int port, int lockSize, Set<String> coreAddrs,
			long backOffTime, CacheListener<V> cacheListener,ValueListener<V> valueListener,boolean enableLocalILease);

	void register();

	long getClientId();

	ILeaseContext<V> acquireILease(String key, Set<String> internalKeys,
			Set<String> triggerSchemas, InternalKey2CoreMapper mapper,CacheListener<V> listener, ValueListener<V> valueListener);

	CacheDecision releaseILease(ILeaseContext<V> context, InternalKey2CoreMapper mapper, CacheListener<V> listener);

	/**
	 * The returned set is what releaseQLease expects for the same transaction id.
	 */
	Set<String> acquireQLease(int transactionId, Set<String> internalKeys, InternalKey2CoreMapper mapper);

	/**
	 * The status picks COMMIT or ABORT for every core in cores.
	 */
	void releaseQLease(TransactionResult status, int transactionId, Set<String> cores);

	void shutdown();

	/**
	 * Gives the id passed to acquireQLease and releaseQLease.
	 */
	int getNextTransactionId();
}
