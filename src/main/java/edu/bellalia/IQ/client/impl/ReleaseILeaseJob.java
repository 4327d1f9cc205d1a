package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.Job;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** Releases the I leases held on one core and adds its reply to the list. */
public class ReleaseILeaseJob<V> implements Job{
	private final AtomicInteger numJobs;
	private final Semaphore lock;
	private final String core;
	private final Set<String> internalKeys;
	private final String key;
	private final long clientId;
	private final IQClientImpl<V> client;
	private final int leaseNumber;
	private final int cmdId;
	private final long dataSourceClientId;
	private final List<Integer> reply;

	public ReleaseILeaseJob(AtomicInteger numJobs, Semaphore lock, String core, Set<String> internalKeys, String key, long clientId,
			IQClientImpl<V> client, int leaseNumber, int cmdId, long dataSourceClientId, List<Integer> reply){
		this.numJobs=numJobs;
		this.lock=lock;
		this.core=core;
		this.internalKeys=internalKeys;
		this.key=key;
		this.clientId=clientId;
		this.client=client;
		this.leaseNumber=leaseNumber;
		this.cmdId=cmdId;
		this.dataSourceClientId=dataSourceClientId;
		this.reply=reply;
	}

	@Override
	public void execute(){
		// 1 or 0 means the value may be cached; -1 means the lease was lost or the core failed.
		int ret=ClientBaseAction.releaseILease(client, cmdId, clientId, core, leaseNumber, internalKeys, key, dataSourceClientId);
		// One list is shared by the jobs of all cores.
		synchronized(reply){
			reply.add(ret);
		}
		// Counting down comes after adding, so the waiter sees every reply.
		Job.countDown(numJobs, lock);
	}
}
