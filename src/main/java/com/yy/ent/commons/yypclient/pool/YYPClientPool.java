/*
 * Wraps a commons-pool2 pool of YYPClient connections to one server. One of the init overloads
 * must be called first; each one goes through initPool, which records ip and port and builds the
 * pool from a factory holding the connect and socket timeouts. Each sendAndWait borrows a client,
 * sends, and returns the client in a finally block. The typed overloads read the request class's
 * @URI annotation, marshal the object into a ClientRequest, and unmarshal the reply into a new
 * instance of the response class.
 */
package com.yy.ent.commons.yypclient.pool;

import com.yy.ent.commons.protopack.marshal.ObjectMarshal;
import com.yy.ent.commons.yypclient.YYPClient;
import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;
import com.yy.ent.commons.yypclient.annotation.URI;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对YYPClient的一层封装，加入连接池管理功能。使用{@link #init}初始化，
 * 使用{@link #sendAndWait}发送请求，并获取响应包。
 * 
 * 
 */
public class YYPClientPool {
	
	protected static Logger logger = LoggerFactory.getLogger(YYPClientPool.class);

	private String ip;
    private int port;
    private GenericObjectPool<YYPClient> pool;
    
	public YYPClient borrowConn() throws Exception{
		return pool.borrowObject();
	}
	
	public void clearConn() throws Exception{
		if(pool != null) {
			pool.clear();
			pool.close();
		}
	}

	public void returnConn(YYPClient client) throws Exception{
		pool.returnObject(client);
	}

	public void init(String ip,int port,int maxTotal,int minIdle,int maxIdle) throws Exception {
        // Passes connect timeout 0 and socket timeout -1, so the factory keeps its default socket
        // timeout.
        pool = initPool(ip, port, maxTotal, minIdle, maxIdle, 0, -1);
	}

    public void init(String ip,int port,int maxTotal,int minIdle,int maxIdle,int soTimeout) throws Exception {
        pool = initPool(ip, port, maxTotal, minIdle, maxIdle, 0, soTimeout);
    }

	public void init(String ip,int port,int maxTotal,int minIdle,int maxIdle,int cTimeout,int soTimeout) throws Exception {
        pool = initPool(ip, port, maxTotal, minIdle, maxIdle, cTimeout, soTimeout);
	}
	
	private GenericObjectPool<YYPClient> initPool(String ip,int port,int maxTotal,int minIdle,int maxIdle,int cTimeout,int soTimeout) throws Exception {
        this.ip = ip;
        this.port = port;
        YYPClientPoolFactory factory = new YYPClientPoolFactory(ip, port, cTimeout);
        // Only a positive value replaces the factory default of 10000 ms; for example, 0 and -1
        // both leave 10000.
        if (soTimeout > 0) {
            factory.setSoTimeout(soTimeout);
        }
		GenericObjectPool<YYPClient> tmpPool = new GenericObjectPool<YYPClient>(factory);
		tmpPool.setMaxTotal(maxTotal);
		tmpPool.setMinIdle(minIdle);
		tmpPool.setMaxIdle(maxIdle);
        return tmpPool;
	}

	public ClientResponse sendAndWait(ClientRequest req, int timeOut) throws Exception {
		YYPClient client = borrowConn();
		try {
            // A timeOut of 0 or less, which sendAndWait(req) passes, calls the client's overload
            // that takes no timeout argument.
            if (timeOut <= 0) {
                return client.sendAndWait(req);
            } else {
                return client.sendAndWait(req, timeOut);
            }
		} finally {
			returnConn(client);
		}
	}

    public ClientResponse sendAndWait(ClientRequest req) throws Exception {
        return sendAndWait(req, 0);
    }


    /**
     * 方便使用的YYP请求发送API。注意请求对象需带有@URI注解
     */
    public <P> P sendAndWait(Object request, Class<P> rspClazz,int timeout) throws Exception {
        if (request != null) {
            URI uriAnnotation = request.getClass().getAnnotation(URI.class);
            if (uriAnnotation != null) {
                int uri = uriAnnotation.value();
                // The @URI value becomes the header uri, and the request object is wrapped in an
                // ObjectMarshal to form the body.
                ClientRequest req = new ClientRequest(new YYProtoHeader(uri), new ObjectMarshal(request));

                ClientResponse rsp = sendAndWait(req,timeout);
                // newInstance needs an accessible no-argument constructor on rspClazz and throws
                // if there is none.
                P response = rspClazz.newInstance();
                ObjectMarshal objectMarshal = new ObjectMarshal(response);
                // Fills the freshly created response object from the reply body.
                rsp.popMarshallable(objectMarshal);
                return response;
            } else {
                // Nothing is sent without @URI; the method logs an error and returns null, so
                // callers must handle null as well as exceptions.
                logger.error("Class: " + request.getClass().getName() + " has not set the <URI> annotation");
                return null;
            }
        } else {
            logger.warn("send null object");
            return null;
        }
    }

    public <P> P sendAndWait(Object request, Class<P> rspClazz) throws Exception {
        // A timeout of 0 falls through to the client's sendAndWait without a timeout.
        return sendAndWait(request, rspClazz,0);
    }
	
	public String getIp() {
		return ip;
	}
	public int getPort() {
		return port;
	}

}
