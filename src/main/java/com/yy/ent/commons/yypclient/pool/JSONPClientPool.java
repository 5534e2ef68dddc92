/*
 * Keeps a commons-pool2 GenericObjectPool of JSONPClient connections to one ip and port. One of
 * the init overloads must run before any borrow, return or send, because pool stays null until
 * then. Each sendAndWait borrows a client, sends on it, and hands it back in a finally block.
 * clearConn drops idle clients and closes the pool.
 */
package com.yy.ent.commons.yypclient.pool;

import com.yy.ent.commons.yypclient.JSONPClient;
import com.yy.ent.commons.yypclient.adapter.JSONPClientRequest;
import com.yy.ent.commons.yypclient.adapter.JSONPClientResponse;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class JSONPClientPool {
	private String ip;
    private int port;
    private GenericObjectPool<JSONPClient> pool;
	public JSONPClient borrowConn() throws Exception{
		return pool.borrowObject();
	}
	public void clearConn() throws Exception{
		// If init was never called, clearConn does nothing.
		if(pool != null) {
			pool.clear();
			pool.close();
		}
	}
	public void returnConn(JSONPClient client) throws Exception{
		pool.returnObject(client);
	}
	public void init(String ip,int port,int maxTotal,int minIdle,int maxIdle) throws Exception {
		JSONPClientPoolFactory factory = new JSONPClientPoolFactory(ip,port);
		this.ip = ip;
		this.port = port;
		pool = new GenericObjectPool<JSONPClient>(factory); 
		// maxTotal caps how many clients exist at once; minIdle and maxIdle bound how many idle
		// clients are kept.
		pool.setMaxTotal(maxTotal);
		pool.setMinIdle(minIdle);
		pool.setMaxIdle(maxIdle);
	}
	public void init(String ip,int port,int maxTotal,int minIdle,int maxIdle,int timeout) throws Exception {
		JSONPClientPoolFactory factory = new JSONPClientPoolFactory(ip,port);
		// Only this overload sets the socket timeout; the other init leaves the factory default of
		// 10000 ms.
		factory.setSoTimeout(timeout);
		this.ip = ip;
		this.port = port;
		pool = new GenericObjectPool<JSONPClient>(factory); 
		pool.setMaxTotal(maxTotal);
		pool.setMinIdle(minIdle);
		pool.setMaxIdle(maxIdle);
	}
	public JSONPClientResponse sendAndWait(JSONPClientRequest req,int timeOut) throws Exception {
		JSONPClient client = borrowConn();
		try {
			return client.sendAndWait(req, timeOut);
		} finally {
			// Runs even when the send throws, so the borrowed client always goes back to the pool.
			returnConn(client);
		}	
	}
	public JSONPClientResponse sendAndWait(JSONPClientRequest req) throws Exception {
		JSONPClient client = borrowConn();
		try {
			return client.sendAndWait(req);
		} finally {
			returnConn(client);
		}	
	}
	public String getIp() {
		return ip;
	}
	public int getPort() {
		return port;
	}
	
}
