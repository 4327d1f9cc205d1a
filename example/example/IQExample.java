package example;

import edu.bellalia.IQ.client.CacheDecision;
import edu.bellalia.IQ.client.CacheListener;
import edu.bellalia.IQ.client.InternalKey2CoreMapper;
import edu.bellalia.IQ.client.TransactionResult;
import edu.bellalia.IQ.client.ValueListener;
import edu.bellalia.IQ.client.impl.ILeaseContext;
import edu.bellalia.IQ.client.impl.ILeaseContext.Result;
import edu.bellalia.IQ.client.impl.IQClientImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Two clients read and write one key through the cores given as arguments ("host:port"...). */
public class IQExample{
	static final String KEY="user:1";
	/** Two internal keys, which spread over two cores. */
	static final Set<String> INTERNAL_KEYS=new HashSet<String>(Arrays.asList("users.1.name", "users.1.email"));
	/**
	 * UTF-8 is used in both directions, so a string serialized by one client and deserialized by
	 * another comes back unchanged.
	 */
	public static final ValueListener<String> VALUES=new ValueListener<String>(){
		@Override
		public byte[] serialize(String value){
			return value.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public String deserialize(byte[] bytes){
			return new String(bytes, StandardCharsets.UTF_8);
		}
	};

	/** A cache in a map. */
	public static class MapCache implements CacheListener<String>{
		public final Map<String,String> map=new ConcurrentHashMap<String,String>();

		@Override
		public String get(String key){
			return map.get(key);
		}

		@Override
		public void put(String key, String value, boolean cache){
			// Skips values the cores did not allow to be cached, and null values, which
			// ConcurrentHashMap cannot hold.
			if(cache&&value!=null) map.put(key, value);
		}

		@Override
		public String remove(int tid, long cid, String coreAddr, String key){
			return map.remove(key);
		}
	}

	/** Sets up a client with small worker counts and callback port 0, and registers it. */
	public static IQClientImpl<String> start(Set<String> cores, CacheListener<String> cache, boolean enableLocalILease){
		IQClientImpl<String> client=new IQClientImpl<String>();
		// In IQClient.setup's order: 2 worker queues, 2 workers per queue, 1 initial socket per
		// core, callback port 0, 16 locks, the cores and a back-off time of 20.
		client.setup(2, 2, 1, 0, 16, cores, 20, cache, VALUES, enableLocalILease);
		client.register();
		return client;
	}

	/** Spreads internal keys over the cores by their hash. */
	public static InternalKey2CoreMapper spread(Set<String> cores){
		final List<String> list=new ArrayList<String>(cores);
		// Taking the remainder before Math.abs keeps the index in range: a hash of -7 over two
		// cores gives -1, so index 1.
		return internalKey->list.get(Math.abs(internalKey.hashCode()%list.size()));
	}

	public static void main(String[] args){
		Set<String> cores=new LinkedHashSet<String>(Arrays.asList(args));
		InternalKey2CoreMapper mapper=cores.size()>1?spread(cores):null;
		Map<String,String> db=new HashMap<String,String>();
		db.put(KEY, "Alice");
		MapCache cacheA=new MapCache();
		MapCache cacheB=new MapCache();
		IQClientImpl<String> a=start(cores, cacheA, false);
		IQClientImpl<String> b=start(cores, cacheB, false);

		read("A", a, cacheA, db, mapper);
		read("A", a, cacheA, db, mapper);
		read("B", b, cacheB, db, mapper);

		int tid=a.getNextTransactionId();
		Set<String> leased=a.acquireQLease(tid, INTERNAL_KEYS, mapper);
		db.put(KEY, "Bob");
		a.releaseQLease(TransactionResult.COMMITTED, tid, leased);
		System.out.println("A writes "+KEY+"=Bob in transaction "+tid+" on "+leased+": COMMITTED; A caches "
				+cacheA.get(KEY)+", B caches "+cacheB.get(KEY));
		read("B", b, cacheB, db, mapper);

		a.shutdown();
		b.shutdown();
		System.out.println("both clients shut down");
	}

	private static void read(String name, IQClientImpl<String> client, MapCache cache, Map<String,String> db,
			InternalKey2CoreMapper mapper){
		ILeaseContext<String> context=client.acquireILease(KEY, INTERNAL_KEYS, null, mapper, cache, VALUES);
		Result result=context.getResult();
		// A cache hit returns without releaseILease, as the tests' read helper also does.
		if(Result.VALUE.equals(result)){
			System.out.println(name+" reads "+KEY+": VALUE (cache hit) "+context.getValue());
			return;
		}
		// Only DB makes the caller fetch the value; other results are released with whatever value
		// the context already holds.
		if(Result.DB.equals(result)) context.setValue(db.get(KEY));
		CacheDecision decision=client.releaseILease(context, mapper, cache);
		System.out.println(name+" reads "+KEY+": "+result+" "+context.getValue()+", release: "+decision);
	}
}
