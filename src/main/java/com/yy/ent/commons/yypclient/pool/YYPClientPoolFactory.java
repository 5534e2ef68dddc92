/*
 * Commons-pool2 factory that makes YYPClient connections to one ip and port with a connect timeout
 * and a socket timeout, and closes them when the pool destroys them. validateObject returns true,
 * so any validation the pool runs accepts every client.
 */
package com.yy.ent.commons.yypclient.pool;

import com.yy.ent.commons.yypclient.YYPClient;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class YYPClientPoolFactory extends BasePooledObjectFactory<YYPClient> {

	private String ip;
	private int port;
	private int cTimeout; //connect timeout 
	
	/**
	 * Every constructor overwrites this; the shorter constructors pass SO_TIMEOUT_DEFAULT, which
	 * is 10000.
	 */
	private int soTimeOut = SO_TIMEOUT_DEFAULT;
    private static final int SO_TIMEOUT_DEFAULT = 10000;
	
	/**
	 * create reads the timeout fields on each call, so both setters affect only clients created
	 * after them.
	 */
	public void setSoTimeout(int millisecond) throws Exception {
		soTimeOut = millisecond;
	}

	public void setcTimeout(int cTimeout) {
		this.cTimeout = cTimeout;
	}

	public YYPClientPoolFactory(String ip, int port) {
        // A connect timeout of 0 is passed along with the default socket timeout.
        this(ip, port, 0, SO_TIMEOUT_DEFAULT);
	}

    public YYPClientPoolFactory(String ip, int port, int cTimeout) {
        this(ip, port, cTimeout, SO_TIMEOUT_DEFAULT);
    }
    public YYPClientPoolFactory(String ip, int port, int cTimeout, int soTimeOut) {
        this.ip = ip;
        this.port = port;
        this.cTimeout = cTimeout;
        this.soTimeOut = soTimeOut;
    }

	@Override
	public YYPClient create() throws Exception {
		return new YYPClient(ip, port,cTimeout,soTimeOut);
	}
	

	@Override
	public PooledObject<YYPClient> wrap(YYPClient obj) {
		return new DefaultPooledObject<YYPClient>(obj);
	}
	
	@Override
	public void destroyObject(PooledObject<YYPClient> o) throws Exception {
		
		YYPClient yyp = o.getObject();
		// The null check keeps destroyObject from failing on a wrapper that holds no client.
		if (yyp != null)
			yyp.close();
		
	}

	@Override
	public boolean validateObject(PooledObject<YYPClient> p) {
		return true;
	}

}
