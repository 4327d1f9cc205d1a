package edu.bellalia.IQ.base;

import java.util.concurrent.locks.ReentrantLock;

/** Striped locks: a key takes the lock its hash picks. */
public class LockManager{
	private final ReentrantLock[] locks;

	public LockManager(int lockSize){
		locks=new ReentrantLock[lockSize];
		for(int i=0;i<lockSize;i++){
			locks[i]=new ReentrantLock();
		}
	}

	public void lock(String key){
		// Taking % before abs keeps the index in [0, lockSize). lock and unlock pick the same
		// stripe for a key, and unrelated keys may share a stripe.
		locks[Math.abs(key.hashCode()%locks.length)].lock();
	}

	public void unlock(String key){
		locks[Math.abs(key.hashCode()%locks.length)].unlock();
	}
}
