/*
 * Keeps idle sockets to one address in a lock-free queue. borrow reuses an idle socket or opens a
 * new one, giveBack returns it, and close closes only the idle sockets. The address is split at
 * its last colon; a failure while pre-opening ends the loop and keeps the sockets already opened.
 */
package edu.bellalia.IQ.base;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Pooled sockets to one "host:port". */
public class SockIOPool{
	private final String host;
	private final int port;
	private final ConcurrentLinkedQueue<Socket> idle=new ConcurrentLinkedQueue<Socket>();

	public SockIOPool(String addr, int initNumSockets){
		int colon=addr.lastIndexOf(':');
		this.host=addr.substring(0, colon);
		this.port=Integer.parseInt(addr.substring(colon+1));
		try {
			for(int i=0;i<initNumSockets;i++){
				idle.add(open());
			}
		} catch (IOException e) {
			// the server may not be up yet; borrow opens sockets on demand
		}
	}

	private Socket open() throws IOException{
		Socket socket=new Socket(host, port);
		// Turns off Nagle's algorithm so small requests are sent at once.
		socket.setTcpNoDelay(true);
		return socket;
	}

	public Socket borrow() throws IOException{
		Socket socket=idle.poll();
		return socket!=null?socket:open();
	}

	public void giveBack(Socket socket){
		idle.add(socket);
	}

	public void close(){
		Socket socket;
		while((socket=idle.poll())!=null){
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
