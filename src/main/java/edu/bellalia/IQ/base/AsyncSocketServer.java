/*
 * Runs a thread that accepts connections on the given port and passes each request to
 * ClientBaseAction.answer with the client's cache and value listeners. The constructor binds the
 * socket and starts the thread at once. run releases the semaphore first, so a caller waiting on
 * it knows the thread is running. shutdown closes the socket, which ends the accept loop.
 */
package edu.bellalia.IQ.base;

import edu.bellalia.IQ.client.CacheListener;
import edu.bellalia.IQ.client.ValueListener;
import edu.bellalia.IQ.client.impl.ClientBaseAction;
import edu.bellalia.IQ.client.impl.IQClientImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.concurrent.Semaphore;

/** The client's callback server: cores send it invalidations, peers ask it for values. */
public class AsyncSocketServer<V> extends Thread{
	private final ServerSocket serverSocket;
	private final Semaphore latch;
	private final ClientBaseAction.Handler handler;

	public AsyncSocketServer(int port, Semaphore latch, IQClientImpl<V> client, CacheListener<V> cacheListener, ValueListener<V> valueListener){
		try {
			this.serverSocket=new ServerSocket(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.latch=latch;
		this.handler=(socket, cmdId, in)->ClientBaseAction.answer(client, cacheListener, valueListener, cmdId, in);
		start();
	}

	@Override
	public void run(){
		latch.release();
		ClientBaseAction.accept(serverSocket, handler);
	}

	/**
	 * With port 0 this reports the port the system picked.
	 */
	public int getPort(){
		return serverSocket.getLocalPort();
	}

	public void shutdown(){
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}
}
