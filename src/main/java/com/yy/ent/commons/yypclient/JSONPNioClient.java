/*
 * Sends JSONP requests over NonBlockingClient with protocol type 1, and also passes packets that
 * arrive through processPacket to registered listeners. processPacket wraps the raw bytes in a
 * JSONPClientResponse. notifyReceiveListener then submits one task per listener to the shared
 * executor, so listeners run apart from the thread that delivered the bytes. Failed sends
 * reconnect before rethrowing or retrying.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.yypclient.adapter.JSONPClientRequest;
import com.yy.ent.commons.yypclient.adapter.JSONPClientResponse;
import com.yy.ent.commons.yypclient.protocol.JSONPProtoHeader;
import com.yy.ent.commons.yypclient.thread.TaskItem;
import com.yy.ent.commons.yypclient.thread.ThreadTaskExecutor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * json nio
 * 
 * 非线程安全
 */
public class JSONPNioClient extends NonBlockingClient<JSONPClientRequest, JSONPClientResponse> {
	private ThreadTaskExecutor executor = new ThreadTaskExecutor("responseHandler", 20);
	/**
	 * A copy-on-write set lets listeners be added or removed while notify iterates, and
	 * registering the same listener twice keeps one entry.
	 */
	private Set<ReceiveListener<JSONPClientResponse>> listeners = new CopyOnWriteArraySet<ReceiveListener<JSONPClientResponse>>();

	public JSONPNioClient(String ip, int port) throws Exception {
		super(ip, port);
		startupWorker();
	}

	@Override
    public void send(JSONPClientRequest req) throws Exception {
		sendContent(req);
    }

    @Override
    public JSONPClientResponse receive() throws Exception {
		return receiveContent();
    }
    
	private JSONPClientResponse receiveContent() throws Exception {
		return new JSONPClientResponse(new JSONPProtoHeader(), receivePacket());
	}

	private void sendContent(JSONPClientRequest req) throws Exception {
		// The connection is opened before marshaling so sendPacket starts on a live socket.
		if (!isConnected()) {// 如果没连接则连接
			reconnect();
		}

		final Pack pack = new Pack();
		req.marshal(pack);

		// 协议类型为1
		pack.setAttachment(1);

		try {
			sendPacket(pack);
		} catch (SocketTimeoutException ex) {
			reconnect();
			throw ex;
		} catch (IOException ex) {
			reconnect();
			try {
				sendPacket(pack);
			} catch (IOException ex1) {
				reconnect();
				throw ex1;
			}
		} catch (Exception ex) {
			reconnect();
			throw ex;
		}
	}
	
	public void registerReceiveListener(ReceiveListener<JSONPClientResponse> listener) {
		listeners.add(listener);
	}

	/**
	 * 移除监听器
	 * @param listener
	 */
	public void removeReceiveListener(ReceiveListener<JSONPClientResponse> listener) {
		listeners.remove(listener);
	}

	/**
	 * 移除所有监听器
	 */
	public void removeAllReceiveListener() {
		listeners.clear();
	}

	/**
	 * 收到信息时，通知监听器
	 * @param response
	 */
	protected void notifyReceiveListener(final JSONPClientResponse response) {
		// With no listeners the packet is dropped after a debug log.
		if (listeners.size() == 0) {
			logger.debug("this is no a receiveListener to receive data!");
			return;
		}

		logger.info("notifyReceiveListener listeners size:" + listeners.size());
		for (final ReceiveListener<JSONPClientResponse> listener : listeners) {
			// Each listener's task gets its own JSONPClientResponse built from response instead of
			// the same instance.
			TaskItem<JSONPClientResponse, Object> t = new TaskItem<JSONPClientResponse, Object>(new JSONPClientResponse(response)) {
				@Override
				public Object execute(JSONPClientResponse rsp) {
					try {
						// Listener exceptions are caught and logged, so one failing listener does
						// not affect the others' tasks.
						listener.onReceive(rsp);
					} catch (Exception e) {
						logger.error("notifyReceiveListener handleEvent error!", e);
					}
					return null;
				}
			};
			executor.execute(t);
		}
	}

	@Override
	protected void processPacket(byte[] bytes)  {
		final Unpack unpack = new Unpack(bytes);
		// The protocol type is fixed at 0 here, while receivePacket takes it from the header.
		unpack.setAttachment(0);
		// 生成响应对象
		JSONPClientResponse response = new JSONPClientResponse(new JSONPProtoHeader(), unpack);

		notifyReceiveListener(response);
	}
}
