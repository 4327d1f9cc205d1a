package edu.bellalia.IQ.base;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts up to max, then starts again from zero. */
public class AtomicCyclicInteger{
	private final AtomicInteger value=new AtomicInteger();
	private final int max;

	public AtomicCyclicInteger(int max){
		this.max=max;
	}

	public int incrementCycleAndGet(){
		while(true){
			int current=value.get();
			// With max 3, successive calls return 1, 2, 3, 0, 1.
			int next=current>=max?0:current+1;
			// If another thread changed the value first, the loop retries, so each caller gets its
			// own step.
			if(value.compareAndSet(current, next)) return next;
		}
	}
}
