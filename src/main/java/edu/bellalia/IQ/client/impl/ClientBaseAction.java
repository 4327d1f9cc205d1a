package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.SockIOPool;
import edu.bellalia.IQ.client.CacheListener;
import edu.bellalia.IQ.client.ValueListener;
import edu.bellalia.IQ.client.impl.ILeaseContext.Result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The wire format: a request is its int command id and then its fields; a reply is one value
 * (int length, then bytes) holding the reply's fields.
 */
public class ClientBaseAction{
	/**
	 * Commands 101 and 103 arrive at the callback server, which answers both with the cached
	 * value.
	 */
	public static final int REGISTER=1, ACQUIRE_I_LEASE=3, ACQUIRE_Q_LEASE=4, COMMIT=5, ABORT=6, INVALIDATE=7;

	/** A request or reply being written. */
	public static class Message{
		private final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		private final DataOutputStream out=new DataOutputStream(bytes);

		/**
		 * Writes each field by its type: Integer, Long, String, a set of strings (its size, then
		 * its strings) or a value, byte[] (its length, then its bytes); null is length -1.
		 */
		@SuppressWarnings("unchecked")
		public Message put(Object... fields){
			try {
				for(Object field:fields){
					// The order of the type checks fixes the width. An int literal boxes to
					// Integer and takes 4 bytes; ids must be passed as long to take 8. Any other
					// type throws ClassCastException.
					if(field instanceof Integer) out.writeInt((Integer)field);
					else if(field instanceof Long) out.writeLong((Long)field);
					else if(field instanceof String) out.writeUTF((String)field);
					else if(field instanceof Set){
						out.writeInt(((Set<String>)field).size());
						for(String s:(Set<String>)field) out.writeUTF(s);
					}else{
						// A null field of any kind, a set or string included, is written as -1.
						out.writeInt(field==null?-1:((byte[])field).length);
						if(field!=null) out.write((byte[])field);
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return this;
		}
	}

	public static Message message(Object... fields){
		return new Message().put(fields);
	}

	public static Set<String> readSet(DataInputStream in) throws IOException{
		Set<String> set=new HashSet<String>();
		// A count of -1, as written for a null set, yields an empty set.
		for(int i=in.readInt();i>0;i--){
			set.add(in.readUTF());
		}
		return set;
	}

	public static byte[] readValue(DataInputStream in) throws IOException{
		int length=in.readInt();
		// -1 stands for null, matching Message.put.
		if(length<0) return null;
		byte[] value=new byte[length];
		in.readFully(value);
		return value;
	}

	/** Sends one request on a socket of the pool and returns its reply. */
	public static DataInputStream call(SockIOPool pool, Message request) throws IOException{
		Socket socket=pool.borrow();
		try {
			request.bytes.writeTo(socket.getOutputStream());
			// Only this reply is pending on the socket, so a new buffer per call loses nothing.
			byte[] reply=readValue(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
			// The socket returns to the pool only after its reply was fully read, so the next
			// borrower finds no leftover bytes.
			pool.giveBack(socket);
			return new DataInputStream(new ByteArrayInputStream(reply));
		} catch (IOException e) {
			// After a failure the stream position is unknown, so the socket is closed, not pooled.
			socket.close();
			throw e;
		}
	}

	private static int intReply(IQClientImpl<?> client, String addr, Message request){
		try {
			return call(client.addr2SocketPool.get(addr), request).readInt();
		} catch (IOException e) {
			e.printStackTrace(System.out);
			// -1 is also the reply for a lost lease, so a failed core counts as one.
			return -1;
		}
	}

	/** Returns the core's lease timeout. */
	public static int register(IQClientImpl<?> client, String coreAddr, long clientId, int port){
		return intReply(client, coreAddr, message(REGISTER, clientId, port));
	}

	public static AcquireILeaseResponse acquireILease(IQClientImpl<?> client, long clientId, String core,
			Set<String> internalKeys, String key, Set<String> triggerSchemas){
		Map<String,Long> peers=new HashMap<String,Long>();
		try {
			DataInputStream in=call(client.addr2SocketPool.get(core), message(ACQUIRE_I_LEASE, clientId, key, internalKeys, triggerSchemas));
			// The result is sent as an ordinal, so reordering ILeaseContext.Result changes what
			// the wire means.
			Result result=Result.values()[in.readInt()];
			int leaseNumber=in.readInt();
			for(int i=in.readInt();i>0;i--){
				peers.put(in.readUTF(), in.readLong());
			}
			return new AcquireILeaseResponse(core, result, leaseNumber<0?null:leaseNumber, peers);
		} catch (IOException e) {
			e.printStackTrace(System.out);
			// A failed core is reported as BACKOFF with no lease number.
			return new AcquireILeaseResponse(core, Result.BACKOFF, null, peers);
		}
	}

	/** Replies 1 or 0 when the value may be cached, -1 when the lease was lost. */
	public static int releaseILease(IQClientImpl<?> client, int cmdId, long clientId, String core, int leaseNumber,
			Set<String> internalKeys, String key, long dataSourceClientId){
		return intReply(client, core, message(cmdId, clientId, leaseNumber, internalKeys, key, dataSourceClientId));
	}

	/** Takes Q leases on the internal keys for the transaction. */
	public static int invalidateNotification(IQClientImpl<?> client, long clientId, String core, int tid, Set<String> internalKeys){
		return intReply(client, core, message(ACQUIRE_Q_LEASE, clientId, tid, internalKeys));
	}

	public static int commitTID(IQClientImpl<?> client, long clientId, String core, int tid){
		return intReply(client, core, message(COMMIT, clientId, tid));
	}

	public static int abortTID(IQClientImpl<?> client, long clientId, String core, int tid){
		return intReply(client, core, message(ABORT, clientId, tid));
	}

	/** Asks a peer's callback server for its cached value; null when it has none. */
	public static <V> V copyValue(IQClientImpl<V> client, long clientId, int cmdId, String addr, String key,
			ValueListener<V> valueListener){
		// Peer addresses come from core replies, not from the configured cores, so a pool may have
		// to be made first.
		client.generateSocketPool(addr);
		try {
			byte[] value=readValue(call(client.addr2SocketPool.get(addr), message(cmdId, clientId, key)));
			return value==null?null:valueListener.deserialize(value);
		} catch (IOException e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/** Answers one request that came to a server. */
	public interface Handler{
		Message answer(Socket socket, int cmdId, DataInputStream in) throws IOException;
	}

	/** Serves each connection of the server socket on its own thread, until the socket closes. */
	public static void accept(ServerSocket serverSocket, Handler handler){
		// The loop ends only when the socket is closed; an accept error on an open socket is
		// retried.
		while(!serverSocket.isClosed()){
			try {
				final Socket socket=serverSocket.accept();
				new Thread(()->serve(socket, handler)).start();
			} catch (IOException e) {
				// closed by shutdown
			}
		}
	}

	private static void serve(Socket socket, Handler handler){
		try {
			DataInputStream in=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out=new BufferedOutputStream(socket.getOutputStream());
			while(true){
				// Each answer is wrapped as one value, an int length and then its bytes, which is
				// what call reads. message(1) goes out as length 4 followed by the int.
				message(handler.answer(socket, in.readInt(), in).bytes.toByteArray()).bytes.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			// the other side closed the connection
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Answers a core's invalidation or a peer's copy request to the callback server. */
	public static <V> Message answer(IQClientImpl<V> client, CacheListener<V> cacheListener, ValueListener<V> valueListener,
			int cmdId, DataInputStream in) throws IOException{
		// Every callback request carries the sender's long id right after the command.
		long cid=in.readLong();
		if(cmdId==INVALIDATE){
			int tid=in.readInt();
			String coreAddr=in.readUTF();
			for(String internalKey:readSet(in)){
				// An internal key this client never read maps to no keys, so nothing is removed.
				for(String key:client.getMapper().getKeys(internalKey)){
					client.invalidateCache(tid, cid, coreAddr, key, cacheListener);
				}
			}
			return message(1);
		}else if(cmdId==101||cmdId==103){
			V value=cacheListener.get(in.readUTF());
			return message(value==null?null:valueListener.serialize(value));
		}
		return message(-1);
	}
}
