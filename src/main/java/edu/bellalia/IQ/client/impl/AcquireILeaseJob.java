package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.Job;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** Asks one core for I leases and adds its answer to the context. */
public class AcquireILeaseJob<V> implements Job{
	private final IQClientImpl<V> client;
	private final long clientId;
	private final String core;
	private final String key;
	private final Set<String> internalKeys;
	private final Set<String> triggerSchemas;
	private final AtomicInteger numJobs;
	private final Semaphore lock;
	private final ILeaseContext<V> context;

	public AcquireILeaseJob(IQClientImpl<V> client, long clientId, String core, String key, Set<String> internalKeys,
			Set<String> triggerSchemas, AtomicInteger numJobs, Semaphore lock, ILeaseContext<V> context){
		this.client=client;
		this.clientId=clientId;
		this.core=core;
		this.key=key;
		this.internalKeys=internalKeys;
		this.triggerSchemas=triggerSchemas;
		this.numJobs=numJobs;
		this.lock=lock;
		this.context=context;
	}

	@Override
	public void execute(){
		// On an I/O failure this core's answer is BACKOFF, which makes the combined result
		// BACKOFF.
		context.addResponse(ClientBaseAction.acquireILease(client, clientId, core, internalKeys, key, triggerSchemas));
		// Counting down only after the answer is added means the waiter never wakes to an
		// incomplete context.
		Job.countDown(numJobs, lock);
	}
}
