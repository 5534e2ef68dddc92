/*
 * Non-blocking client that marshals ClientRequest objects into Packs for the selector thread to
 * send, and turns each received frame into a ClientResponse for registered ReceiveListeners. The
 * constructor arms the first connect through reconnect, which also starts the selector thread.
 * Frames arrive through processPacket, which builds the response and submits one task per listener
 * to the executor. receive returns no data, since receivePacket ends in the IOException from
 * receiveBytes.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;
import com.yy.ent.commons.yypclient.thread.TaskItem;
import com.yy.ent.commons.yypclient.thread.ThreadTaskExecutor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Non-Blocking YY Protocol Client.
 */
public class YYPNioClient extends NonBlockingClient<ClientRequest, ClientResponse> {
	private ThreadTaskExecutor executor = new ThreadTaskExecutor("responseHandler", 20);
	/**
	 * Copy-on-write, since listeners may be registered or removed while the selector thread
	 * delivers packets.
	 */
	private Set<ReceiveListener<ClientResponse>> listeners = new CopyOnWriteArraySet<ReceiveListener<ClientResponse>>();

	public YYPNioClient(String ip, int port) throws Exception {
		super(ip, port);
		// Starts the selector thread and arms the first connect; it completes asynchronously.
		reconnect();
	}

	@Override
	public void send(ClientRequest req) throws Exception {
		sendContent(req);
	}

	@Override
	public ClientResponse receive() throws Exception {
		return receiveContent();
	}

	private ClientResponse receiveContent() throws Exception {
		// Non-block receive packet
		return new ClientResponse(new YYProtoHeader(), receivePacket());
	}

	private void sendContent(ClientRequest req) throws Exception {
		// Only arms a connect; the packet is still queued and is written once the connect
		// completes.
		if (!this.isConnected()) {
			reconnect();
		}
		Pack pack = new Pack();
		req.marshal(pack);
		try {
			sendPacket(pack);
		} catch (SocketTimeoutException ex) {
			reconnect();
			throw ex;
		} catch (IOException ex) {
			// Re-arms the connect and retries once; a second failure is rethrown.
			reconnect();
			// retry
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

	public void registerReceiveListener(ReceiveListener<ClientResponse> listener) {
		listeners.add(listener);
	}

	public void removeReceiveListener(ReceiveListener<ClientResponse> listener) {
		listeners.remove(listener);
	}

	public void removeAllReceiveListener() {
		listeners.clear();
	}

	protected void notifyReceiveListener(final ClientResponse response) {
		// With no listeners, the response is logged and dropped.
		if (listeners.size() == 0) {
			logger.warn("this is no a receiveListener to receive data!");
			return;
		}
		for (final ReceiveListener<ClientResponse> listener : listeners) {
			// Each listener gets its own ClientResponse built from response, run as a separate
			// executor task.
			TaskItem<ClientResponse, Object> t = new TaskItem<ClientResponse, Object>(new ClientResponse(response)) {
				@Override
				public Object execute(ClientResponse rsp) {
					try {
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
	protected void processPacket(byte[] bytes) {
		Unpack unpack = new Unpack(bytes);
		ClientResponse response = new ClientResponse(new YYProtoHeader(), unpack);
		notifyReceiveListener(response);
	}
}
