/*
 * Blocking request-response client: send marshals a ClientRequest into a Pack and passes it to
 * sendPacket, and receive wraps the next unpacked packet in a ClientResponse with a fresh
 * YYProtoHeader. sendAndWait pairs the two and closes transient connections afterwards, and its
 * timeout variant swaps soTimeout for one call and then restores it.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;

/**
 * YY Protocol Client.
 */
public class YYPClient<Q, P> extends BlockingClient<ClientRequest, ClientResponse> {
	public YYPClient(String ip, int port) {
		super(ip, port);
	}

	public YYPClient(String ip, int port, int cTimeout, int soTimeout) {
		super(ip, port, cTimeout, soTimeout);
	}

	public YYPClient(String ip, int port, boolean isTransient) {
		super(ip, port, isTransient);
	}

	public YYPClient(String ip, int port, int cTimeout, int soTimeout, boolean isTransient) {
		super(ip, port, cTimeout, soTimeout, isTransient);
	}

	@Override
	public void send(ClientRequest req) throws Exception {
		Pack pack = new Pack();
		req.marshal(pack);
		sendPacket(pack);
	}

	@Override
	public ClientResponse receive() throws Exception {
		Unpack up = receivePacket();
		return new ClientResponse(new YYProtoHeader(), up);
	}

	public ClientResponse sendAndWait(ClientRequest req) throws Exception {
		try {
			send(req);
			return receive();
		} finally {
			// Transient clients are closed even when send or receive throws.
			if (isTransient) {
				close();
			}
		}
	}

	public ClientResponse sendAndWait(ClientRequest req, int timeout) throws Exception {
		// Saved so the finally block can restore it whatever sendAndWait does.
		int tempTimeout = soTimeout;
		try {
			setTimeout(timeout);
			return sendAndWait(req);
		} finally {
			// Written directly, since setTimeout ignores 0 (never time out).
			soTimeout = tempTimeout;
			if (isConnected()) {
				socket.setSoTimeout(tempTimeout);
			}
		}
	}

}
