package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.AsyncSocketServer;
import edu.bellalia.IQ.base.AtomicCyclicInteger;
import edu.bellalia.IQ.base.Job;
import edu.bellalia.IQ.base.LockManager;
import edu.bellalia.IQ.base.SockIOPool;
import edu.bellalia.IQ.base.Utils;
import edu.bellalia.IQ.client.CacheDecision;
import edu.bellalia.IQ.client.CacheListener;
import edu.bellalia.IQ.client.IQClient;
import edu.bellalia.IQ.client.InternalKey2CoreMapper;
import edu.bellalia.IQ.client.TransactionResult;
import edu.bellalia.IQ.client.ValueListener;
import edu.bellalia.IQ.client.impl.ILeaseContext.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of IQClient.
 * @param <V> the type of value
 */
public class IQClientImpl<V> implements IQClient<V>{
	/**
	 * Map between remote address and a pool of connections 
	 */
	ConcurrentHashMap<String, SockIOPool> addr2SocketPool;
	/**
	 * Map between guard lock of a worker gueue and queue id. 
	 */
	ConcurrentHashMap<Integer, Semaphore> workerGuards;
	/**
	 * Defaults only; setup overwrites both.
	 */
	private int numWorkerQueues=101;
	private int numWorkersPerQueue=10;
	private int initNumSockets;
	/** 
	 * Queue id and <code>Job</code>
	 */
	ConcurrentHashMap<Integer,ConcurrentLinkedQueue<Job>> workerQueues;
	/**
	 * worker array.
	 */
	JobWorker<V>[] workers;
	/**
	 * Core servers' address.
	 */
	String[] coreAddrs;
	private long clientId;
	private int port;
	private Random workerPicker;
	private Random clientPicker;
	AtomicBoolean isRunning=new AtomicBoolean(true);
	/**
	 * back off time. 
	 */
	private long backOffTime;
	
	/**
	 * Key hash-based lock manager.
	 */
	protected LockManager lockManager;
	/**
	 * Per-key latches used when local I leases are enabled.
	 */
	protected ConcurrentHashMap<String,ILeaseLatch<V>> latchMap;
	private CacheListener<V> cacheListener;
	private ValueListener<V> valueListener;
	private AsyncSocketServer<V> server;
	private final AtomicCyclicInteger transactionId=new AtomicCyclicInteger(Integer.MAX_VALUE);
	/**
	 * Gives each latch generation a new id, so a waiter's conditional removal only hits the
	 * generation it waited on.
	 */
	protected final AtomicCyclicInteger latchId=new AtomicCyclicInteger(Integer.MAX_VALUE);
	protected boolean enableLocalILease;
	private boolean useByteOutputStream=true;
	private InternalKey2KeyMapper mapper;
	/**
	 * When true, acquireILease stops after one backoff instead of retrying.
	 */
	boolean test=false;
	/**
	 * Set by register from the cores' replies.
	 */
	int leaseTimeOut;

	@Override
	public long setup(int numWorkerQueues, int numWorkersPerQueue,
			int initNumSockets, int port, int lockSize, Set<String> coreAddrs,
			long backOffTime, CacheListener<V> cacheListener,ValueListener<V> valueListener,boolean enableLocalILease) {

		this.numWorkerQueues=numWorkerQueues;
		this.numWorkersPerQueue=numWorkersPerQueue;
		this.initNumSockets=initNumSockets;
		this.addr2SocketPool=new ConcurrentHashMap<String, SockIOPool>();
		this.workerGuards=new ConcurrentHashMap<Integer, Semaphore>();
		this.workerQueues=new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<Job>>();
		this.lockManager=new LockManager(lockSize);
		// One worker slot per queue per worker, e.g. 101 queues of 10 give 1010 threads;
		// workerCount numbers them across all queues.
		this.workers=new JobWorker[this.numWorkerQueues * this.numWorkersPerQueue];
		this.isRunning=new AtomicBoolean(true);
		this.mapper=new InternalKey2KeyMapper();

		//initialize worker threads
		int workerCount=0;
		for(int i=0;i<this.numWorkerQueues;i++){
			// Starts with no permits; submitJob adds one per queued job.
			Semaphore semaphore=new Semaphore(0);
			workerGuards.put(i, semaphore);
			workerQueues.put(i,new ConcurrentLinkedQueue<Job>());
			for(int j=0;j<this.numWorkersPerQueue;j++){
				workers[workerCount]=new JobWorker<V>(i, workerCount++,this);
			}
		}
		
		for(int i=0;i<workers.length;i++){
			workers[i].start();
		}
		
		//initialize connection pools
		int index=0;
		this.coreAddrs=new String[coreAddrs.size()];
		for(String coreAddr:coreAddrs){
			SockIOPool pool=new SockIOPool(coreAddr, this.initNumSockets);
			addr2SocketPool.put(coreAddr, pool);
			this.coreAddrs[index++]=coreAddr;
		}
		
		this.workerPicker=new Random();
		this.clientPicker=new Random();
		this.backOffTime=backOffTime;
		this.cacheListener=cacheListener;
		this.valueListener=valueListener;
		this.enableLocalILease=enableLocalILease;
		this.latchMap=new ConcurrentHashMap<String, ILeaseLatch<V>>();
		Semaphore latch=new Semaphore(0);
		
		//start from remote socket call back server. 
		this.server=new AsyncSocketServer<V>(port, latch, this, this.cacheListener,this.valueListener);
		try {
			// Blocks until the callback server releases this semaphore, so getPort below is read
			// only after that point.
			latch.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.port=server.getPort();
		// The client id is derived from the callback port.
		this.clientId=Utils.genID(this.port);
		return this.clientId;
	}

	@Override
	public void register() {
		for(String coreAddr:coreAddrs){
			// Each core's reply overwrites leaseTimeOut, so the value from the last core iterated
			// is kept.
			this.leaseTimeOut=ClientBaseAction.register(this, coreAddr, this.clientId, this.port);
		}
	}

	@Override
	public long getClientId() {
		return this.clientId;
	}

	@Override
	public ILeaseContext<V> acquireILease(String key, Set<String> internalKeys,
			Set<String> triggerSchemas, InternalKey2CoreMapper mapper,CacheListener<V> listener, ValueListener<V> valueListener) {
		
		ILeaseContext<V> context=new ILeaseContext<V>();
		context.setInternalKeys(internalKeys);
		context.setKey(key);
		ILeaseLatch<V> latch=null;
		if(this.enableLocalILease){
			while(true){
				lockManager.lock(key);
				V value = listener.get(key);
				if(value!=null){
					context.setResult(Result.VALUE);
					context.setValue(value);
					lockManager.unlock(key);
					return context;
				}

				latch =  latchMap.get(key);
				if(latch==null){
					// No latch for the key: this thread owns a new one and goes to the cores
					// below.
					latch= new ILeaseLatch<V>();
					latch.init(this.latchId.incrementCycleAndGet());
					latchMap.put(key, latch);
					lockManager.unlock(key);
					break;
				}
				else{
					// A latch not in use was released but may still have waiters reading it; wait
					// for them to drain, then reuse the object under a new id.
					if(latch.isInUse()==false){
						latch.lwait();
						latch.init(this.latchId.incrementCycleAndGet());
						latchMap.put(key, latch);
						lockManager.unlock(key);
						break;
					}
				}

				// Captured before unlocking, because the id is needed later for the conditional
				// removal and the latch may be reinitialized with a new id.
				int latchId=latch.getLatchId();
				latch.incrementWaitCount();
				lockManager.unlock(key);
				try {
					latch.getLatch().await();
				} catch (InterruptedException e) {
					e.printStackTrace(System.out);
				}

				// useValue 1 with a non-null value means the owner cached a value; anything else
				// counts as NULL.
				if(latch.getUseValue()==1&&latch.getValue()!=null){
					context.setResult(Result.VALUE);
					context.setValue(latch.getValue());
				}else context.setResult(Result.NULL);

				int count=latch.decrementWaitCount();
				if(count==0){
					// The last waiter out removes the mapping only if it still holds a latch with
					// this id: equals compares latchId alone, so the probe from create matches
					// that generation and not a reinitialized one.
					ILeaseLatch<V> oldLatch=ILeaseLatch.create(latchId);
					latchMap.remove(key, oldLatch);
				}
				// On NULL the loop repeats, so this thread may end up owning the next latch.
				if(Result.VALUE.equals(context.getResult())) return context;
			}
		}

		
		// Without a mapper every core gets all internal keys; with one, each key goes to the core
		// it maps to, e.g. keys a, b, c mapped to X, Y, X give X={a,c} and Y={b}.
		Map<String,Set<String>> core2IK=new HashMap<String, Set<String>>();
		if(mapper==null){
			for(String core:coreAddrs){
				core2IK.put(core, internalKeys);
			}	
		}else{
			for(String ik:internalKeys){
				String core=mapper.internalKey2Core(ik);
				Set<String> iks=core2IK.get(core);
				if(iks==null){
					iks=new HashSet<String>();
					core2IK.put(core, iks);
				}
				iks.add(ik);
			}	
		}
		
		
		while(true){
			// With local leases the cache was already checked under the key lock above.
			if(this.enableLocalILease==false){
				V value = listener.get(key);
				if(value!=null){
					context.setResult(Result.VALUE);
					context.setValue(value);
					return context;
				}
			}

			// Empty when there are no core addresses, or when a mapper is given with no internal
			// keys; nothing is sent then.
			if(core2IK.size()==0){
				System.out.println("fatal error, no core to contact for IKs associated with key "+key);
			}
			else if(core2IK.size()==1){
				String core=core2IK.keySet().iterator().next();
				// Single core: a synchronous call with all internal keys, which here are the same
				// keys as that core's group.
				AcquireILeaseResponse response=ClientBaseAction.acquireILease(this, this.clientId, core,internalKeys, key, triggerSchemas);
				context.execute(response);
			}
			else{
				// Several cores: one job per core shares the counter and semaphore; createMap
				// prepares the context to collect per-core replies before the no-argument execute
				// derives the result.
				Semaphore lock=new Semaphore(0);
				AtomicInteger numJobs=new AtomicInteger(core2IK.size());
				Set<String> cores=core2IK.keySet();
				context.createMap();

				for(String core:cores){
					Set<String> iks=core2IK.get(core);
					AcquireILeaseJob<V> job=new AcquireILeaseJob<V>(this,this.clientId,core,key,iks,triggerSchemas,numJobs,lock,context);
					submitJob(job);
				}

				try {
					lock.acquire();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				
				context.execute();	
			}

			Result result=context.getResult();
			// BACKOFF: sleep and ask again, unless test is set.
			if(Result.BACKOFF.equals(result)){
				backoff();
				if(test) break;
				else continue;
			}
			break;
		}

		// Only PIRATE and INGEST results make queryValue fetch the value from another client.
		queryValue(key,context,valueListener);
		return context;	
	}

	void backoff() {
		// A zero or negative back-off time retries at once.
		if(this.backOffTime>0){
			try {
				Thread.sleep(this.backOffTime);
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}	
		}
	}

	@Override
	public CacheDecision releaseILease(final ILeaseContext<V> context,
			final InternalKey2CoreMapper mapper,final CacheListener<V> listener) {
		final String key=context.getKey();
		final Set<String> internalKeys=context.getInternalKeys();
		// Held across the core calls, the cache write and the latch hand-off; acquireILease takes
		// the same lock before checking the cache and latchMap.
		this.lockManager.lock(key);
		this.mapper.addInternalKeys2Key(key, internalKeys);
		CacheDecision decision=CacheDecision.Ingest;
		// Result to command id: DB 2, PIRATE 104, INGEST 105; any other result sends -1.
		int cmdId=-1;
		if(Result.DB.equals(context.getResult())){
			cmdId=2;
		}
		else if(Result.PIRATE.equals(context.getResult())){
			cmdId=104;
		}else if(Result.INGEST.equals(context.getResult())){
			cmdId=105;
		}
		
		Map<String,Set<String>> core2IK=new HashMap<String, Set<String>>();
		if(mapper==null){
			for(String core:coreAddrs){
				core2IK.put(core, internalKeys);
			}	
		}else{
			for(String ik:internalKeys){
				String core=mapper.internalKey2Core(ik);
				Set<String> iks=core2IK.get(core);
				if(iks==null){
					iks=new HashSet<String>();
					core2IK.put(core, iks);
				}
				iks.add(ik);
			}	
		}
		
		if(core2IK.size()==0){
			System.out.println("fatal error, no core to contact for IKs associated with key "+key);
		}
		else if(core2IK.size()==1){
			String core=core2IK.keySet().iterator().next();
			Integer leaseNumber=context.getLeaseNumber(core);
			// No lease number for the core means nothing is sent and the decision stays Ingest.
			if(leaseNumber!=null){
				int ret=ClientBaseAction.releaseILease(this, cmdId, this.getClientId(), core, leaseNumber, internalKeys, key,context.getDataSourceClientId());	
				// A reply of 1 or 0 from the core allows caching.
				if(1==ret||0==ret){
					decision=CacheDecision.Cache;
				}	
			}
		}else{
			Semaphore lock=new Semaphore(0);
			AtomicInteger numJobs=new AtomicInteger(core2IK.size());
			List<Integer> reply=new ArrayList<Integer>();
			Set<String> cores=core2IK.keySet();
			boolean release=true;
			for(String core:cores){
				Integer leaseNumber=context.getLeaseNumber(core);
				// A core with no lease number gets no job, drops out of the count and blocks
				// caching.
				if(leaseNumber==null){
					numJobs.decrementAndGet();
					release=false;
					continue;
				}
				Set<String> iks=core2IK.get(core);
				ReleaseILeaseJob<V>job=new ReleaseILeaseJob<V>(numJobs,lock,core,iks,key,clientId,this,leaseNumber,cmdId,context.getDataSourceClientId(),reply);
				submitJob(job);
			}
			// If every core lacked a lease number, no job runs, so the wait is skipped.
			if(numJobs.get()!=0){
				try {
					lock.acquire();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			int cacheValueCounter=0;
			for(Integer rep:reply){
				if(1==rep||0==rep){
					cacheValueCounter++;
				}
			}
			// Cache only if all replies are 0 or 1 and every core held a lease; e.g. 3 cores, one
			// of them without a lease, and two replies of 1 gives Ingest.
			if(cacheValueCounter==reply.size()&&release){
				decision=CacheDecision.Cache;
			}
		}
		
		// The flag tells the listener whether the value may be cached.
		if(CacheDecision.Cache.equals(decision)){
			listener.put(key, context.getValue(), true);
		}else listener.put(key,context.getValue(), false);
			
		if(this.enableLocalILease){
			ILeaseLatch<V> latch=latchMap.get(key);
			// The owner's latch must still be mapped and in use; otherwise the latch id is printed
			// and the process exits.
			if(latch==null||latch.isInUse()==false){
				synchronized(System.out){
					System.out.println(String.format("finish work latch changed %d------", latch==null?null:latch.getLatchId()));
				}
				System.exit(0);
			}else{
				// hand the result over to the waiting threads
				if(CacheDecision.Cache.equals(decision)){
					// Waiters read value and useValue after countDown, so these are set first.
					latch.setValue(context.getValue());
					latch.setUseValue(1);
				}
				else latch.setUseValue(-1);
			
				latch.setInUse(false);
				// With no waiters the mapping is dropped now; otherwise the last waiter drops it
				// in acquireILease.
				if(latch.getWaitCount()==0){
					latchMap.remove(key);
				}
				latch.getLatch().countDown();
			}
		}
		
		this.lockManager.unlock(key);
		return decision;
	}
	
	@Override
	public Set<String> acquireQLease(int transactionId,
			Set<String> internalKeys, InternalKey2CoreMapper mapper) {
		Map<String,Set<String>> core2IK=new HashMap<String, Set<String>>();
		if(mapper==null){
			for(String core:coreAddrs){
				core2IK.put(core, internalKeys);
			}	
		}else{
			for(String ik:internalKeys){
				String core=mapper.internalKey2Core(ik);
				Set<String> iks=core2IK.get(core);
				if(iks==null){
					iks=new HashSet<String>();
					core2IK.put(core, iks);
				}
				iks.add(ik);
			}	
		}

		if(core2IK.size()==0) {
			System.out.println(String.format("no core to contact for transaction Id %d", transactionId));
		}
		else if(core2IK.size()==1){
			String core=core2IK.keySet().iterator().next();	
			// Single core: notify it directly with all internal keys.
			ClientBaseAction.invalidateNotification(this, this.getClientId(),core, transactionId, internalKeys);
		}else{
			// Several cores: one job per core, then block on the semaphore handed to them.
			Semaphore latch=new Semaphore(0);
			AtomicInteger numJobs=new AtomicInteger(core2IK.size());
			//iterate all the cores which should be contacted
			Set<String> cores=core2IK.keySet();
			for(String core:cores){
				Set<String> iks=core2IK.get(core);
				AcquireQLeaseJob<V> job=new AcquireQLeaseJob<V>(numJobs,latch,core,iks,transactionId,this.getClientId(),this);
				submitJob(job);
			}
			try {
				latch.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}
		/**
		 * target servers for invalidating internal keys belonging to this transaction
		 */
		return core2IK.keySet();
	}

	@Override
	public void releaseQLease(TransactionResult status, int transactionId,
			Set<String> cores) {
		// Nothing to release when no core was contacted.
		if(cores.size()==0) return;
		if(cores.size()==1){
			String core=cores.iterator().next();
			// Statuses other than COMMITTED and ABORTED send nothing.
			if(TransactionResult.COMMITTED.equals(status)){
				ClientBaseAction.commitTID(this, this.getClientId(), core, transactionId);
			}else if(TransactionResult.ABORTED.equals(status)){
				ClientBaseAction.abortTID(this, this.getClientId(), core, transactionId);
			}
		}else{
			Semaphore latch=new Semaphore(0);
			AtomicInteger numJobs=new AtomicInteger(cores.size());
			for(String core:cores){
				ReleaseQLeaseJob<V> job=new ReleaseQLeaseJob<V>(this,numJobs,latch,transactionId,this.getClientId(),core,status);
				submitJob(job);
			}
			try {
				latch.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}
	}

	@Override
	public void shutdown() {
		for(int i=0;i<workers.length;i++){
			workers[i].stopWorking();
		}
		Collection<Semaphore> values = this.workerGuards.values();
		// Each queue's semaphore gets one permit per worker of that queue, the same signal
		// submitJob gives for a job, so workers waiting for work wake after stopWorking.
		for(Semaphore lock:values){
			for(int i=0;i<this.numWorkersPerQueue;i++){
				lock.release();
			}
		}
		TerminateRoutine.terminate(this);
		server.shutdown();
		this.workerGuards.clear();
		this.workerQueues.clear();
		this.latchMap.clear();
	}

	private void submitJob(Job job){
		int index=0;
		if(this.numWorkerQueues==1) index=0;
		else 
		index=Math.abs(workerPicker.nextInt()%numWorkerQueues);
		workerQueues.get(index).add(job);
		// The job is queued before the permit is released, so a woken worker finds it.
		workerGuards.get(index).release();
	}

	@Override
	public int getNextTransactionId() {
		return this.transactionId.incrementCycleAndGet();
	}

	V invalidateCache(int tid,long cid,String coreAddr,String key, CacheListener<V> listener) {
		V preValue=null;
		// Same key lock as the lease methods, so this removal does not interleave with a cache
		// write or latch hand-off for the key.
		this.lockManager.lock(key);
		preValue=listener.remove(tid,cid,coreAddr,key);
		this.lockManager.unlock(key);
		return preValue;
	}

	protected void queryValue(String query, ILeaseContext<V> context, ValueListener<V> listener) {
		int cmdId=-1;
		V value=null;
		Result result;
		// Only PIRATE and INGEST fetch remotely, with command 101 or 103; any other result returns
		// with the context unchanged.
		if(Result.PIRATE.equals(context.getResult())){
			cmdId=101;
			result=Result.PIRATE;
		}else if(Result.INGEST.equals(context.getResult())){
			cmdId=103;
			result=Result.INGEST;
		}else return;

		Set<String> addrs = context.getClientInfo().keySet();
		while(addrs.size()>0){
			int size=addrs.size();
			// Random pick among the remaining addresses: with 3 left, nextInt -7 gives -7 % 3 =
			// -1, index 1, the second address iterated.
			int index=Math.abs(clientPicker.nextInt()%size);
			int i=0;
			long clientId=-1;
			String addr=null;
			for(String a:addrs){
				if(i==index){
					addr=a;
					break;
				}
				i++;
			}
			clientId=context.getClientInfo().get(addr);
			// Another client: copy its value; a null reply drops that address and picks again.
			if(clientId!=this.getClientId()){
				value=ClientBaseAction.copyValue(this,this.getClientId(),cmdId,addr, context.getKey(), listener);
				if(value==null){
					addrs.remove(addr);
				}else{
					context.setValue(value);
					context.setResult(result);
					context.setDataSourceClientId(clientId);
					return;	
				}	
			}else{
				// This client's own entry yields nothing and is removed.
				getFromSelf();
				addrs.remove(addr);
			}
		}
		// No client supplied a value, so the result becomes DB.
		context.setResult(Result.DB);
	}

	void getFromSelf() {}

	void generateSocketPool(String addr) {
		// Check and insert under one monitor, so concurrent callers create at most one pool per
		// address.
		synchronized(this.addr2SocketPool){
			if(!addr2SocketPool.containsKey(addr)){
				SockIOPool pool=new SockIOPool(addr, initNumSockets);
				addr2SocketPool.put(addr, pool);
			}
		}
	}

	protected LockManager getLockManager(){
		return this.lockManager;
	}
	
	InternalKey2KeyMapper getMapper(){
		return this.mapper;
	}

	public long getBackOffTime() {
		return backOffTime;
	}

	public boolean isUseByteOutputStream() {
		return useByteOutputStream;
	}
	
}
