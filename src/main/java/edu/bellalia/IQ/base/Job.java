package edu.bellalia.IQ.base;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** A piece of work run by a worker thread. */
public interface Job{
	void execute();

	/** The job that brings numJobs to 0 wakes the thread waiting on lock. */
	static void countDown(AtomicInteger numJobs, Semaphore lock){
		// Only the job that brings the count to zero releases, so numJobs must start at the number
		// of jobs.
		if(numJobs.decrementAndGet()==0){
			lock.release();
		}
	}
}
