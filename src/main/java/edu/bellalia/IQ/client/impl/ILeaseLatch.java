package edu.bellalia.IQ.client.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ILeaseLatch<V>{
	private CountDownLatch latch;
	private boolean inUse;
	private int useValue;
	private V value;
	private AtomicInteger waitCount=new AtomicInteger();
	private int latchId;

	public static <V>ILeaseLatch<V> create(int latchId){
		return new ILeaseLatch<V>(latchId);
	}

	ILeaseLatch(){
		
	}

	ILeaseLatch(int latchId){
		this.latchId=latchId;
	}

	public synchronized void init(int id){
		this.latch = new CountDownLatch(1);
		this.inUse=true;
		// -1 means no value was handed over; releaseILease sets 1 when it stores a cacheable
		// value.
		this.useValue=-1;
		this.value=null;
		this.waitCount.set(0);
		this.latchId=id;
	}

	public void incrementWaitCount(){
		this.waitCount.incrementAndGet();
	}

	public int decrementWaitCount(){
		return this.waitCount.decrementAndGet();
	}

	/**
	 * Busy-spins without sleeping until every registered waiter has called decrementWaitCount.
	 */
	public void lwait(){
		while(this.waitCount.get()!=0){}
	}

	public int getWaitCount(){
		return this.waitCount.get();
	}
	
	public CountDownLatch getLatch() {
		return latch;
	}

	public boolean isInUse() {
		return inUse;
	}
	
	public void setInUse(boolean inUse){
		this.inUse=inUse;
	}

	public int getUseValue() {
		return useValue;
	}

	public void setUseValue(int useValue) {
		this.useValue = useValue;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + latchId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILeaseLatch other = (ILeaseLatch) obj;
		if (latchId != other.latchId)
			return false;
		return true;
	}

	public int getLatchId() {
		return latchId;
	}

}
