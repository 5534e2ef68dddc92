/*
 * Specializes the blocking client for JSONP. It tags each outgoing packet with protocol type 1,
 * which sendPacket puts into the header. Each received Unpack is wrapped in a JSONPClientResponse
 * with a new JSONPProtoHeader.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.yypclient.adapter.JSONPClientRequest;
import com.yy.ent.commons.yypclient.adapter.JSONPClientResponse;
import com.yy.ent.commons.yypclient.protocol.JSONPProtoHeader;

/**
 * JSONP客户端 非线程安全
 */
public class JSONPClient extends AbstractBlockingClient<JSONPClientRequest, JSONPClientResponse> {
	public JSONPClient(String ip, int port) {
		super(ip, port);
	}

	public JSONPClient(String ip, int port, boolean isTransient) {
		super(ip, port, isTransient);
	}

	@Override
	protected JSONPClientResponse createClientResponse(Unpack up) {
		return new JSONPClientResponse(new JSONPProtoHeader(), up);
	}

	@Override
	public void send(JSONPClientRequest req) throws Exception {
		final Pack pack = new Pack();
		// Unlike the inherited send, this sets an attachment before sending.
		req.marshal(pack);

		// 协议类型为1
		pack.setAttachment(1);

		// sendPacket reads the attachment's string form, so Integer 1 becomes protocol byte 1 in
		// the header.
		sendPacket(pack);
	}
}
