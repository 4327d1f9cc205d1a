// A stand-in for the core, the lease server that IQ clients talk to: no real core can be had,
// so this one keeps I leases, Q leases and the clients caching each key, and nothing more.
package core;

import static edu.bellalia.IQ.client.impl.ClientBaseAction.*;

import edu.bellalia.IQ.base.SockIOPool;
import edu.bellalia.IQ.client.impl.ClientBaseAction.Message;
import edu.bellalia.IQ.client.impl.ILeaseContext.Result;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreStandIn{
	private final ServerSocket serverSocket;
	private final int leaseTimeout;
	/** client id -> callback "host:port" */
	private final Map<Long,String> clients=new HashMap<Long,String>();
	/** internal key -> {client id, lease number, time granted} */
	private final Map<String,long[]> iLeases=new HashMap<String,long[]>();
	/** transaction id -> internal keys under its Q leases */
	private final Map<Integer,Set<String>> qLeases=new HashMap<Integer,Set<String>>();
	/** internal key -> keys read under it */
	private final Map<String,Set<String>> keys=new HashMap<String,Set<String>>();
	/** key -> clients caching it */
	private final Map<String,Set<Long>> holders=new HashMap<String,Set<Long>>();
	private int leaseNumber;

	public CoreStandIn(int port, int leaseTimeout) throws IOException{
		this.serverSocket=new ServerSocket(port);
		this.leaseTimeout=leaseTimeout;
		new Thread(()->accept(serverSocket, this::answer)).start();
	}

	/** Arguments: port, lease timeout in ms. */
	public static void main(String[] args) throws IOException{
		CoreStandIn core=new CoreStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("core stand-in listening on "+core.getAddress());
	}

	public String getAddress(){
		return "127.0.0.1:"+serverSocket.getLocalPort();
	}

	public void shutdown() throws IOException{
		serverSocket.close();
	}

	private Message answer(Socket socket, int cmdId, DataInputStream in) throws IOException{
		long clientId=in.readLong();
		if(cmdId==REGISTER){
			synchronized(this){
				clients.put(clientId, socket.getInetAddress().getHostAddress()+":"+in.readInt());
			}
			return message(leaseTimeout);
		}else if(cmdId==ACQUIRE_I_LEASE){
			String key=in.readUTF();
			Set<String> internalKeys=readSet(in);
			readSet(in);
			return acquireILease(clientId, key, internalKeys);
		}else if(cmdId==2||cmdId==104||cmdId==105){
			int lease=in.readInt();
			Set<String> internalKeys=readSet(in);
			String key=in.readUTF();
			in.readLong();
			return message(releaseILease(clientId, lease, internalKeys, key));
		}else if(cmdId==ACQUIRE_Q_LEASE){
			int tid=in.readInt();
			Set<String> internalKeys=readSet(in);
			synchronized(this){
				iLeases.keySet().removeAll(internalKeys);
				qLeases.computeIfAbsent(tid, t->new HashSet<String>()).addAll(internalKeys);
			}
		}else if(cmdId==COMMIT){
			commit(clientId, in.readInt(), socket.getLocalAddress().getHostAddress()+":"+socket.getLocalPort());
		}else if(cmdId==ABORT){
			synchronized(this){
				qLeases.remove(in.readInt());
			}
		}else return message(-1);
		return message(1);
	}

	private synchronized Message acquireILease(long clientId, String key, Set<String> internalKeys){
		long now=System.currentTimeMillis();
		Map<String,Long> peers=new HashMap<String,Long>();
		for(long holder:holders.getOrDefault(key, Collections.<Long>emptySet())){
			if(holder!=clientId) peers.put(clients.get(holder), holder);
		}
		Result result=peers.isEmpty()?Result.DB:Result.PIRATE;
		for(Set<String> qLeased:qLeases.values()){
			if(!Collections.disjoint(qLeased, internalKeys)) result=Result.BACKOFF;
		}
		for(String internalKey:internalKeys){
			long[] lease=iLeases.get(internalKey);
			if(Result.DB.equals(result)&&lease!=null&&lease[0]!=clientId&&lease[2]+leaseTimeout>now) result=Result.BACKOFF;
		}
		if(Result.BACKOFF.equals(result)){
			return message(result.ordinal(), -1, 0);
		}
		leaseNumber++;
		for(String internalKey:internalKeys){
			iLeases.put(internalKey, new long[]{clientId, leaseNumber, now});
			keys.computeIfAbsent(internalKey, k->new HashSet<String>()).add(key);
		}
		Message reply=message(result.ordinal(), leaseNumber, peers.size());
		for(Map.Entry<String,Long> peer:peers.entrySet()){
			reply.put(peer.getKey(), peer.getValue());
		}
		return reply;
	}

	private synchronized int releaseILease(long clientId, int lease, Set<String> internalKeys, String key){
		for(String internalKey:internalKeys){
			long[] held=iLeases.get(internalKey);
			if(held==null||held[0]!=clientId||held[1]!=lease) return -1;
		}
		iLeases.keySet().removeAll(internalKeys);
		holders.computeIfAbsent(key, k->new HashSet<Long>()).add(clientId);
		return 1;
	}

	/** Invalidates the keys in every client's cache, outside the lock, and waits for the acks. */
	private void commit(long clientId, int tid, String coreAddr){
		Set<String> internalKeys;
		List<String> addrs;
		synchronized(this){
			internalKeys=qLeases.getOrDefault(tid, Collections.<String>emptySet());
			qLeases.remove(tid);
			for(String internalKey:internalKeys){
				holders.keySet().removeAll(keys.getOrDefault(internalKey, Collections.<String>emptySet()));
			}
			addrs=new ArrayList<String>(clients.values());
		}
		Message invalidation=message(INVALIDATE, clientId, tid, coreAddr, internalKeys);
		for(String addr:addrs){
			SockIOPool pool=new SockIOPool(addr, 0);
			try {
				call(pool, invalidation);
			} catch (IOException e) {
				// the client has gone
			}
			pool.close();
		}
	}
}
