package edu.bellalia.IQ.client.impl;

import edu.bellalia.IQ.client.impl.ILeaseContext.Result;

import java.util.Map;

/** One core's answer to an I lease request. */
public class AcquireILeaseResponse{
	final String core;
	final Result result;
	/** null when the core granted no lease. */
	final Integer leaseNumber;
	/** "host:port" of the clients that cache the key, and their ids. */
	final Map<String,Long> peers;

	/**
	 * peers is never null; it is empty when the request failed.
	 */
	AcquireILeaseResponse(String core, Result result, Integer leaseNumber, Map<String,Long> peers){
		this.core=core;
		this.result=result;
		this.leaseNumber=leaseNumber;
		this.peers=peers;
	}
}
