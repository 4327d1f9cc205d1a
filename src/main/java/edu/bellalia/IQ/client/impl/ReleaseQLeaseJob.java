/*
 * Job that ends a transaction on one core. COMMITTED sends COMMIT and ABORTED sends ABORT, each
 * with the client and transaction ids. A null status sends nothing, and calling equals on the
 * constants keeps it from throwing. In every case the job counts down, so the caller on the
 * semaphore wakes after the last core.
 */
package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.Job;
import edu.bellalia.IQ.client.TransactionResult;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** Commits or aborts a transaction on one core. */
public class ReleaseQLeaseJob<V> implements Job{
	private final IQClientImpl<V> client;
	private final AtomicInteger numJobs;
	private final Semaphore latch;
	private final int transactionId;
	private final long clientId;
	private final String core;
	private final TransactionResult status;

	public ReleaseQLeaseJob(IQClientImpl<V> client, AtomicInteger numJobs, Semaphore latch, int transactionId,
			long clientId, String core, TransactionResult status){
		this.client=client;
		this.numJobs=numJobs;
		this.latch=latch;
		this.transactionId=transactionId;
		this.clientId=clientId;
		this.core=core;
		this.status=status;
	}

	@Override
	public void execute(){
		if(TransactionResult.COMMITTED.equals(status)){
			ClientBaseAction.commitTID(client, clientId, core, transactionId);
		}else if(TransactionResult.ABORTED.equals(status)){
			ClientBaseAction.abortTID(client, clientId, core, transactionId);
		}
		Job.countDown(numJobs, latch);
	}
}
