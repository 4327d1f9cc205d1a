/*
 * Marks the client as stopped, then closes the idle sockets of every pool.
 */
package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.base.SockIOPool;

public class TerminateRoutine{
	public static void terminate(IQClientImpl<?> client){
		client.isRunning.set(false);
		for(SockIOPool pool:client.addr2SocketPool.values()){
			pool.close();
		}
	}
}
