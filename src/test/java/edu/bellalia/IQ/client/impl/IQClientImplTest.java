/*
 * Tests the client against CoreStandIn cores. Each test gets a fresh core and two clients, a and
 * b, each with its own MapCache, and stop shuts all of them down, plus a second core when one was
 * started. The helpers acquire, read and write follow the same lease steps as the example, and
 * read also checks that the cache ends up holding the value. combine checks how ILeaseContext
 * merges answers without any network.
 */
package edu.bellalia.IQ.client.impl;

import static example.IQExample.VALUES;
import static org.junit.Assert.*;

import core.CoreStandIn;
import edu.bellalia.IQ.client.CacheDecision;
import edu.bellalia.IQ.client.InternalKey2CoreMapper;
import edu.bellalia.IQ.client.TransactionResult;
import edu.bellalia.IQ.client.impl.ILeaseContext.Result;
import example.IQExample;
import example.IQExample.MapCache;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class IQClientImplTest{
	/**
	 * Fails any test still running after 20 seconds.
	 */
	@Rule
	public Timeout timeout=Timeout.seconds(20);

	static final String KEY="k";
	/** Spread over two cores by IQExample.spread. */
	static final Set<String> IKS=new HashSet<String>(Arrays.asList("k.a", "k.b"));
	CoreStandIn core, core2;
	MapCache cacheA=new MapCache(), cacheB=new MapCache();
	IQClientImpl<String> a, b;

	@Before
	public void start() throws Exception{
		core=new CoreStandIn(0, 5000);
		a=IQExample.start(Collections.singleton(core.getAddress()), cacheA, false);
		b=IQExample.start(Collections.singleton(core.getAddress()), cacheB, false);
	}

	@After
	public void stop() throws Exception{
		a.shutdown();
		b.shutdown();
		core.shutdown();
		// core2 is created only by spreadsOverTwoCores.
		if(core2!=null) core2.shutdown();
	}

	ILeaseContext<String> acquire(IQClientImpl<String> client, MapCache cache, InternalKey2CoreMapper mapper){
		return client.acquireILease(KEY, IKS, null, mapper, cache, VALUES);
	}

	/** Reads through the client; a DB read finds value in the database. */
	Result read(IQClientImpl<String> client, MapCache cache, InternalKey2CoreMapper mapper, String value){
		ILeaseContext<String> context=acquire(client, cache, mapper);
		if(Result.DB.equals(context.getResult())) context.setValue(value);
		// A VALUE result is not released, so releasing is skipped for it.
		if(!Result.VALUE.equals(context.getResult())){
			assertEquals(CacheDecision.Cache, client.releaseILease(context, mapper, cache));
		}
		// Holds on both paths: on VALUE the value was already cached, otherwise a Cache decision
		// must have stored it.
		assertEquals(value, cache.map.get(KEY));
		return context.getResult();
	}

	@Test
	public void missGoesToDatabaseThenHits(){
		assertEquals(Result.DB, read(a, cacheA, null, "v"));
		assertEquals(Result.VALUE, read(a, cacheA, null, "v"));
	}

	@Test
	public void copiesFromPeer(){
		read(a, cacheA, null, "v");
		ILeaseContext<String> context=acquire(b, cacheB, null);
		assertEquals(Result.PIRATE, context.getResult());
		assertEquals("v", context.getValue());
		// B copies A's value, and A is recorded as the data source for the release.
		assertEquals(a.getClientId(), context.getDataSourceClientId());
	}

	@Test
	public void backsOffWhileOtherHoldsLease(){
		// A's lease is left unreleased, so B must back off.
		acquire(a, cacheA, null);
		b.test=true;
		assertEquals(Result.BACKOFF, acquire(b, cacheB, null).getResult());
	}

	@Test
	public void localILeaseSendsOneRequest() throws Exception{
		final MapCache cache=new MapCache();
		final IQClientImpl<String> client=IQExample.start(Collections.singleton(core.getAddress()), cache, true);
		// Copy-on-write because four threads add to it.
		final List<Result> results=new CopyOnWriteArrayList<Result>();
		Thread[] threads=new Thread[4];
		for(int i=0;i<threads.length;i++){
			threads[i]=new Thread(()->{
				ILeaseContext<String> context=acquire(client, cache, null);
				results.add(context.getResult());
				if(Result.DB.equals(context.getResult())){
					client.backoff();
					context.setValue("v");
					client.releaseILease(context, null, cache);
				}else assertEquals("v", context.getValue());
			});
			threads[i].start();
		}
		// Every thread is joined before counting, so all four results are present.
		for(Thread thread:threads) thread.join();
		client.shutdown();
		assertEquals(1, Collections.frequency(results, Result.DB));
		assertEquals(3, Collections.frequency(results, Result.VALUE));
	}

	@Test
	public void qLeaseVoidsILease(){
		ILeaseContext<String> context=acquire(a, cacheA, null);
		int tid=b.getNextTransactionId();
		Set<String> cores=b.acquireQLease(tid, IKS, null);
		context.setValue("v");
		assertEquals(CacheDecision.Ingest, a.releaseILease(context, null, cacheA));
		assertNull(cacheA.map.get(KEY));
		// Aborting releases B's Q leases so the core is left clear.
		b.releaseQLease(TransactionResult.ABORTED, tid, cores);
	}

	@Test
	public void commitInvalidatesAbortDoesNot(){
		read(a, cacheA, null, "v");
		read(b, cacheB, null, "v");
		// An abort leaves A's cached value in place; the commit that follows empties both caches.
		write(b, TransactionResult.ABORTED, IKS, null);
		assertEquals("v", cacheA.map.get(KEY));
		write(b, TransactionResult.COMMITTED, IKS, null);
		assertTrue(cacheA.map.isEmpty()&&cacheB.map.isEmpty());
	}

	void write(IQClientImpl<String> client, TransactionResult status, Set<String> internalKeys, InternalKey2CoreMapper mapper){
		int tid=client.getNextTransactionId();
		// Takes and releases the Q leases back to back, with no data change between them.
		client.releaseQLease(status, tid, client.acquireQLease(tid, internalKeys, mapper));
	}

	@Test
	public void spreadsOverTwoCores() throws Exception{
		core2=new CoreStandIn(0, 5000);
		Set<String> cores=new LinkedHashSet<String>(Arrays.asList(core.getAddress(), core2.getAddress()));
		InternalKey2CoreMapper mapper=IQExample.spread(cores);
		// The clients from start know only the first core, so they are rebuilt with both.
		a.shutdown();
		b.shutdown();
		a=IQExample.start(cores, cacheA, false);
		b=IQExample.start(cores, cacheB, false);
		assertEquals(Result.DB, read(a, cacheA, mapper, "v"));
		// PIRATE here needs both cores to answer PIRATE, since differing answers combine to DB.
		assertEquals(Result.PIRATE, read(b, cacheB, mapper, "v"));
		write(a, TransactionResult.COMMITTED, IKS, mapper);
		assertTrue(cacheA.map.isEmpty()&&cacheB.map.isEmpty());

		// one core refuses the release: its lease was voided by a Q lease
		ILeaseContext<String> context=acquire(a, cacheA, mapper);
		assertEquals(Result.DB, context.getResult());
		int tid=b.getNextTransactionId();
		Set<String> leased=b.acquireQLease(tid, Collections.singleton("k.a"), mapper);
		assertEquals(CacheDecision.Ingest, a.releaseILease(context, mapper, cacheA));
		b.releaseQLease(TransactionResult.ABORTED, tid, leased);
	}

	@Test
	public void shutdownStopsWorkersAndFreesPort() throws Exception{
		a.shutdown();
		for(JobWorker<String> worker:a.workers){
			worker.join(2000);
			assertFalse(worker.isAlive());
		}
		// the client id ends in the callback port
		new ServerSocket((int)(a.getClientId()&0xffff)).close();
	}

	@Test
	public void combinesAnswersOfSeveralCores(){
		// Both PIRATE, so the result stays PIRATE and the peers intersect: {p1, p2} with {p2}
		// leaves {p2}.
		ILeaseContext<String> context=combine(response(Result.PIRATE, "p1", "p2"), response(Result.PIRATE, "p2"));
		assertEquals(Result.PIRATE, context.getResult());
		assertEquals(Collections.singleton("p2"), context.getClientInfo().keySet());
		// PIRATE then INGEST differ, so the result falls to DB.
		assertEquals(Result.DB, combine(response(Result.PIRATE), response(Result.INGEST)).getResult());
		// DB comes first, BACKOFF replaces it, and the later PIRATE cannot change BACKOFF.
		assertEquals(Result.BACKOFF, combine(response(Result.DB), response(Result.BACKOFF), response(Result.PIRATE)).getResult());
	}

	AcquireILeaseResponse response(Result result, String... peers){
		Map<String,Long> map=new HashMap<String,Long>();
		for(String peer:peers) map.put(peer, 1L);
		// Every fake answer comes from core c with lease number 1, so leaseNumbers keeps a single
		// entry.
		return new AcquireILeaseResponse("c", result, 1, map);
	}

	ILeaseContext<String> combine(AcquireILeaseResponse... responses){
		ILeaseContext<String> context=new ILeaseContext<String>();
		// createMap must come before addResponse, which adds to the list it creates.
		context.createMap();
		for(AcquireILeaseResponse response:responses) context.addResponse(response);
		context.execute();
		return context;
	}
}
