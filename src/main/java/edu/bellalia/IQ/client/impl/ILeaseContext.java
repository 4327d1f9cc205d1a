package edu.bellalia.IQ.client.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What an I lease request learnt from the cores, and the value read under it. */
public class ILeaseContext<V>{
	public enum Result{
		/**
		 * Ordinal order is the wire encoding read in ClientBaseAction.acquireILease.
		 */
		VALUE, NULL, DB, PIRATE, INGEST, BACKOFF
	}

	private String key;
	private Set<String> internalKeys;
	private Result result;
	private V value;
	private long dataSourceClientId;
	private final Map<String,Integer> leaseNumbers=new HashMap<String,Integer>();
	/** "host:port" of the clients that hold the value, and their ids. */
	private Map<String,Long> clientInfo=new HashMap<String,Long>();
	private List<AcquireILeaseResponse> responses;

	public String getKey(){
		return key;
	}

	public void setKey(String key){
		this.key=key;
	}

	public Set<String> getInternalKeys(){
		return internalKeys;
	}

	public void setInternalKeys(Set<String> internalKeys){
		this.internalKeys=internalKeys;
	}

	public Result getResult(){
		return result;
	}

	public void setResult(Result result){
		this.result=result;
	}

	public V getValue(){
		return value;
	}

	public void setValue(V value){
		this.value=value;
	}

	public long getDataSourceClientId(){
		return dataSourceClientId;
	}

	public void setDataSourceClientId(long dataSourceClientId){
		this.dataSourceClientId=dataSourceClientId;
	}

	public Integer getLeaseNumber(String core){
		return leaseNumbers.get(core);
	}

	public Map<String,Long> getClientInfo(){
		return clientInfo;
	}

	/** Takes the answer of the only core. */
	void execute(AcquireILeaseResponse response){
		createMap();
		addResponse(response);
		execute();
	}

	void createMap(){
		// Must be called before addResponse; it also drops responses from an earlier request.
		responses=new ArrayList<AcquireILeaseResponse>();
	}

	/**
	 * Synchronized because jobs for several cores add at once.
	 */
	synchronized void addResponse(AcquireILeaseResponse response){
		responses.add(response);
	}

	/**
	 * Combines the answers of several cores: BACKOFF if any core backs off, PIRATE or INGEST
	 * only if all say so, with the peers that all of them list, else DB.
	 */
	synchronized void execute(){
		Result combined=null;
		// With no responses, result and clientInfo both stay null.
		clientInfo=null;
		for(AcquireILeaseResponse response:responses){
			if(response.leaseNumber!=null){
				// Kept per core, and only for cores that granted a lease.
				leaseNumbers.put(response.core, response.leaseNumber);
			}
			// The first core's peer map is used and narrowed in place. For example, {p1,p2} and
			// {p2} give {p2}.
			if(clientInfo==null) clientInfo=response.peers;
			else clientInfo.keySet().retainAll(response.peers.keySet());
			// Once BACKOFF is reached it stays: DB, BACKOFF, PIRATE gives BACKOFF, while PIRATE,
			// INGEST gives DB.
			if(combined==null||Result.BACKOFF.equals(response.result)) combined=response.result;
			else if(!combined.equals(response.result)&&!Result.BACKOFF.equals(combined)) combined=Result.DB;
		}
		result=combined;
	}
}
