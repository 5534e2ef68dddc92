/*
 * Commons-pool2 factory that builds JSONPClient connections to a fixed ip and port with the
 * configured timeout. It wraps each client for the pool and closes the client when the pool
 * destroys it.
 */
package com.yy.ent.commons.yypclient.pool;

import com.yy.ent.commons.yypclient.JSONPClient;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class JSONPClientPoolFactory extends
		BasePooledObjectFactory<JSONPClient> {

	private String m_ip;

	private int m_port;
	
	/**
	 * Defaults to 10000; create reads it each time, so setSoTimeout affects only clients created
	 * after the call.
	 */
	private int timeOut = 10000;
	
	public void setSoTimeout(int millisecond) throws Exception {
		timeOut = millisecond;
	}

	public JSONPClientPoolFactory(String ip, int port) {
		m_ip = ip;
		m_port = port;
	}

	@Override
	public JSONPClient create() throws Exception {
		JSONPClient client = new JSONPClient(m_ip, m_port,false);
		client.setTimeout(timeOut);
		return client;
	}

	@Override
	public PooledObject<JSONPClient> wrap(JSONPClient obj) {
		return new DefaultPooledObject<JSONPClient>(obj);
	}

	@Override
	public void destroyObject(PooledObject<JSONPClient> p) throws Exception {
		p.getObject().close();
	}

}
