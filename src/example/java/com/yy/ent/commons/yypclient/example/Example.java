/*
 * Sends one greeting to the server named by args[0] (host) and args[1] (port), and does it twice.
 * The first send goes through a YYPClientPool, whose object-based sendAndWait takes the uri from
 * Greeting's @URI and fills a new Reply. The second goes through a single JSONPClient with an
 * explicit header and msgId 42. Reply declares the same field types in the same order as Greeting,
 * so an echoed body decodes into it. Each client is released after use.
 */
package com.yy.ent.commons.yypclient.example;

import com.yy.ent.commons.protopack.marshal.ObjectMarshal;
import com.yy.ent.commons.yypclient.JSONPClient;
import com.yy.ent.commons.yypclient.adapter.JSONPClientRequest;
import com.yy.ent.commons.yypclient.adapter.JSONPClientResponse;
import com.yy.ent.commons.yypclient.annotation.URI;
import com.yy.ent.commons.yypclient.pool.YYPClientPool;
import com.yy.ent.commons.yypclient.protocol.JSONPProtoHeader;

/**
 * 用法示例，参数为服务器ip与port
 */
public class Example {
	@URI(100)
	public static class Greeting {
		public int id = 7;
		public String text = "hello";
	}

	public static class Reply {
		public int id;
		public String text;
	}

	public static void main(String[] args) throws Exception {
		String ip = args[0];
		int port = Integer.parseInt(args[1]);

		YYPClientPool pool = new YYPClientPool();
		pool.init(ip, port, 2, 0, 2);
		Reply reply = pool.sendAndWait(new Greeting(), Reply.class);
		System.out.println("YYP reply: id=" + reply.id + ", text=" + reply.text);
		pool.clearConn();

		JSONPClient client = new JSONPClient(ip, port);
		JSONPProtoHeader header = new JSONPProtoHeader("example/greeting");
		header.setMsgId(42);
		JSONPClientResponse rsp = client.sendAndWait(new JSONPClientRequest(header, new ObjectMarshal(new Greeting())));
		Reply body = new Reply();
		rsp.popMarshallable(new ObjectMarshal(body));
		System.out.println("JSONP reply: " + rsp.getHeader() + ", id=" + body.id + ", text=" + body.text);
		client.close();
	}
}
