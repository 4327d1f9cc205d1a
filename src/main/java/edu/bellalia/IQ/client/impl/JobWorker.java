package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.Job;

import java.util.Queue;
import java.util.concurrent.Semaphore;

/** Runs the jobs of one queue; each job queued brings one permit of the queue's guard. */
public class JobWorker<V> extends Thread{
	private final int queueId;
	private final IQClientImpl<V> client;
	private volatile boolean working=true;

	public JobWorker(int queueId, int workerId, IQClientImpl<V> client){
		super("JobWorker-"+workerId);
		this.queueId=queueId;
		this.client=client;
	}

	@Override
	public void run(){
		Semaphore guard=client.workerGuards.get(queueId);
		Queue<Job> queue=client.workerQueues.get(queueId);
		while(working){
			// Each queued job brings one permit. A permit with no job behind it makes poll return
			// null, and the loop then rechecks working.
			guard.acquireUninterruptibly();
			Job job=queue.poll();
			if(job!=null) job.execute();
		}
	}

	public void stopWorking(){
		// A worker blocked on its guard sees this only after its next permit.
		working=false;
	}
}
