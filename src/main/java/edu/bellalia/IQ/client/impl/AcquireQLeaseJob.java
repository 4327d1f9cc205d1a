/*
 * Job that sends ACQUIRE_Q_LEASE for a transaction's internal keys to one core and discards the
 * int reply. It then counts down the shared job count, so the last job releases the semaphore the
 * caller waits on.
 */
package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.Job;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** Takes Q leases on one core for a transaction. */
public class AcquireQLeaseJob<V> implements Job{
	private final AtomicInteger numJobs;
	private final Semaphore latch;
	private final String core;
	private final Set<String> internalKeys;
	private final int transactionId;
	private final long clientId;
	private final IQClientImpl<V> client;

	public AcquireQLeaseJob(AtomicInteger numJobs, Semaphore latch, String core, Set<String> internalKeys,
			int transactionId, long clientId, IQClientImpl<V> client){
		this.numJobs=numJobs;
		this.latch=latch;
		this.core=core;
		this.internalKeys=internalKeys;
		this.transactionId=transactionId;
		this.clientId=clientId;
		this.client=client;
	}

	@Override
	public void execute(){
		// The core must already have a pool in the client's addr2SocketPool, since the call looks
		// it up there.
		ClientBaseAction.invalidateNotification(client, clientId, core, transactionId, internalKeys);
		Job.countDown(numJobs, latch);
	}
}
