/*
 * Drives each client kind against one StandInServer, started once for the class on a free loopback
 * port: blocking and NIO YYP, blocking and NIO JSONP, both pools, and SocketBuffer. The server
 * echoes each payload under the frame's protocol type, so every assertion checks that a reply
 * carries back the header and body that were sent. lastProtoType shows which type a client chose.
 * Item is the common ObjectMarshal body, and Ints is a hand-written body that can be made larger
 * than a read buffer.
 */
package com.yy.ent.commons.yypclient;

import static org.junit.jupiter.api.Assertions.*;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.marshal.ObjectMarshal;
import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;
import com.yy.ent.commons.yypclient.adapter.JSONPClientRequest;
import com.yy.ent.commons.yypclient.adapter.JSONPClientResponse;
import com.yy.ent.commons.yypclient.annotation.URI;
import com.yy.ent.commons.yypclient.pool.JSONPClientPool;
import com.yy.ent.commons.yypclient.pool.YYPClientPool;
import com.yy.ent.commons.yypclient.protocol.JSONPProtoHeader;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.StandInServer;

/** One test a job, each against the stand-in server from stubs/. */
class ClientJobsTest {
	static final String IP = "127.0.0.1";
	static StandInServer server;
	static int port;

	@URI(300)
	public static class Item {
		public int id;
		public String name;

		public Item() {
		}

		Item(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class NoUri {
		public int id;
	}

	/** A body of n ints counting up from start. */
	static class Ints implements Marshallable {
		int start, n;

		Ints(int start, int n) {
			this.start = start;
			this.n = n;
		}

		public void marshal(Pack pack) {
			pack.putInt(n);
			for (int i = 0; i < n; i++) {
				pack.putInt(start + i);
			}
		}

		/**
		 * Reads n, takes the first number as start and asserts that each later one is start + i,
		 * so a truncated or reordered body fails inside the listener. For example, Ints(70, 3)
		 * travels as 3, 70, 71, 72.
		 */
		public void unmarshal(Unpack unpack) {
			n = unpack.popInt();
			start = unpack.popInt();
			for (int i = 1; i < n; i++) {
				assertEquals(start + i, unpack.popInt());
			}
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; getPort reports it to every test.
		server = new StandInServer(0).start();
		port = server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Takes Packet, so one helper decodes both ClientResponse and JSONPClientResponse bodies.
	 */
	static Item popItem(Packet rsp) {
		Item item = new Item();
		rsp.popMarshallable(new ObjectMarshal(item));
		return item;
	}

	static JSONPClientRequest jsonpRequest(int msgId) {
		// The uri, msgId and name all derive from msgId, so assertJsonpReply can match a reply to
		// its request; 2 gives uri test/2, msgId 2 and name j2.
		JSONPProtoHeader header = new JSONPProtoHeader("test/" + msgId);
		header.setMsgId(msgId);
		return new JSONPClientRequest(header, new ObjectMarshal(new Item(msgId, "j" + msgId)));
	}

	static void assertJsonpReply(int msgId, JSONPClientResponse rsp) {
		JSONPProtoHeader header = (JSONPProtoHeader) rsp.getHeader();
		assertEquals("test/" + msgId, header.uri);
		assertEquals(msgId, header.msgId);
		assertEquals("j" + msgId, popItem(rsp).name);
	}

	@Test
	void yypClientExchangesAndRestoresTimeout() throws Exception {
		YYPClient<?, ?> client = new YYPClient<Object, Object>(IP, port);
		client.send(new ClientRequest(new YYProtoHeader(1), new ObjectMarshal(new Item(5, "five"))));
		ClientResponse rsp = client.receive();
		assertEquals(1, rsp.getHeader().uri);
		assertEquals("five", popItem(rsp).name);

		// Sends with a per-call timeout of 200 ms. Afterwards both soTimeout and the socket's
		// timeout must be back at 0, and the non-default resCode 404 must survive the echo.
		rsp = client.sendAndWait(new ClientRequest(new YYProtoHeader(2, (short) 404), new ObjectMarshal(new Item(6, "six"))), 200);
		assertEquals(404, rsp.getHeader().resCode);
		assertEquals(6, popItem(rsp).id);
		assertEquals(0, client.soTimeout);
		assertEquals(0, client.socket.getSoTimeout());
		client.close();

		// The third argument gives a client that, as asserted, is disconnected after every
		// sendAndWait yet still serves the next call.
		YYPClient<?, ?> shortClient = new YYPClient<Object, Object>(IP, port, true);
		for (int uri = 3; uri <= 4; uri++) {
			assertEquals(uri, shortClient.sendAndWait(new ClientRequest(new YYProtoHeader(uri))).getHeader().uri);
			assertFalse(shortClient.isConnected());
		}
	}

	@Test
	void jsonpClientSendsType1() throws Exception {
		JSONPClient client = new JSONPClient(IP, port);
		// Reset to -1 so the check below proves these requests set it; JSONP frames must carry
		// protocol type 1.
		server.lastProtoType = -1;
		for (int msgId = 1; msgId <= 2; msgId++) {
			assertJsonpReply(msgId, client.sendAndWait(jsonpRequest(msgId)));
		}
		assertEquals(1, server.lastProtoType);
		client.close();
	}

	@Test
	void yypNioClientNotifiesEveryListener() throws Exception {
		YYPNioClient client = new YYPNioClient(IP, port);
		final CountDownLatch reconnected = new CountDownLatch(1);
		client.setReconnectListener(reconnected::countDown);
		final Map<String, Integer> got = new ConcurrentHashMap<String, Integer>();
		final CountDownLatch replies = new CountDownLatch(4);
		// Two listeners and two requests give four countdowns, so the latch only opens if every
		// reply reaches both listeners.
		for (final String name : new String[] { "a", "b" }) {
			client.registerReceiveListener(rsp -> {
				Ints body = new Ints(0, 0);
				rsp.popMarshallable(body);
				// The key joins listener and uri, as in a7, and the value is the decoded start.
				got.put(name + rsp.getHeader().uri, body.start);
				replies.countDown();
			});
		}
		// the constructor connects; once it has, drop the connection so that send reconnects
		for (int i = 0; i < 500 && !client.isConnected(); i++) {
			Thread.sleep(10);
		}
		client.close();
		client.send(new ClientRequest(new YYProtoHeader(7), new Ints(70, 3)));
		// 300000 ints: a body bigger than the 256K default read buffer
		client.send(new ClientRequest(new YYProtoHeader(8), new Ints(80, 300000)));
		// The reconnect listener fires once the dropped connection has been rebuilt by send.
		assertTrue(reconnected.await(10, TimeUnit.SECONDS));
		assertTrue(replies.await(10, TimeUnit.SECONDS));
		assertEquals(70, got.get("a7"));
		assertEquals(70, got.get("b7"));
		assertEquals(80, got.get("a8"));
		assertEquals(80, got.get("b8"));
		// replies only reach the listeners; receive must not read the selector's channel
		assertThrows(IOException.class, client::receive);
		// the selector waits in select(1000): a send on an idle connection must wake it
		client.send(new ClientRequest(new YYProtoHeader(9), new Ints(90, 1)));
		// Polls for up to 500 ms, since the reply arrives on the selector thread.
		for (int i = 0; i < 50 && !got.containsKey("b9"); i++) {
			Thread.sleep(10);
		}
		assertEquals(90, got.get("b9"));
		// dispose, not close: close earlier only dropped the connection, after which send still
		// worked.
		client.dispose();
	}

	@Test
	void yypNioClientConnectsAfterAFailedConnect() throws Exception {
		// port out of range: the first connect throws on the selector thread
		YYPNioClient client = new YYPNioClient(IP, 70000);
		// Gives the selector thread time to fail the first connect before the port is corrected.
		Thread.sleep(300);
		client.setPort(port);
		// Retries with the corrected port; the loop waits up to 3 s for the connection.
		client.reconnect();
		for (int i = 0; i < 300 && !client.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertTrue(client.isConnected());
		client.dispose();
	}

	@Test
	void jsonpNioClientSendsType1() throws Exception {
		JSONPNioClient client = new JSONPNioClient(IP, port);
		final Map<Integer, JSONPClientResponse> got = new ConcurrentHashMap<Integer, JSONPClientResponse>();
		final CountDownLatch replies = new CountDownLatch(2);
		// Replies are stored by msgId because their arrival order is not assumed.
		client.registerReceiveListener(rsp -> {
			got.put(((JSONPProtoHeader) rsp.getHeader()).msgId, rsp);
			replies.countDown();
		});
		server.lastProtoType = -1;
		client.send(jsonpRequest(1));
		client.send(jsonpRequest(2));
		assertTrue(replies.await(10, TimeUnit.SECONDS));
		assertJsonpReply(1, got.get(1));
		assertJsonpReply(2, got.get(2));
		assertEquals(1, server.lastProtoType);
		client.dispose();
	}

	@Test
	void yypClientPoolFillsResponseObjects() throws Exception {
		YYPClientPool pool = new YYPClientPool();
		pool.init(IP, port, 2, 0, 2);
		assertEquals(9, pool.sendAndWait(new ClientRequest(new YYProtoHeader(9))).getHeader().uri);
		// Object path: the uri comes from Item's @URI, the reply fills a new Item, and the timeout
		// is 500 ms.
		Item item = pool.sendAndWait(new Item(11, "eleven"), Item.class, 500);
		assertEquals(11, item.id);
		assertEquals("eleven", item.name);
		assertNull(pool.sendAndWait(new NoUri(), Item.class));
		pool.clearConn();
	}

	@Test
	void jsonpClientPoolSendsAndWaits() throws Exception {
		JSONPClientPool pool = new JSONPClientPool();
		pool.init(IP, port, 2, 0, 2, 1000);
		assertJsonpReply(1, pool.sendAndWait(jsonpRequest(1)));
		assertJsonpReply(2, pool.sendAndWait(jsonpRequest(2), 500));
		// A client borrowed and then returned to the pool is closed by clearConn, as the last
		// assertion shows.
		JSONPClient client = pool.borrowConn();
		pool.returnConn(client);
		pool.clearConn();
		assertFalse(client.isConnected());
	}

	@Test
	void socketBufferDemoRuns() {
		// System.out is swapped to capture what SocketBuffer.main prints, and the finally block
		// restores it even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SocketBuffer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// After reading all bytes, the read buffer must stand at pos 0 and lim 14 with capacity
		// 262144 (256 KiB). The printed text is the failure message.
		assertTrue(printed.toString().contains("read all bytes\njava.nio.HeapByteBuffer[pos=0 lim=14 cap=262144]"), printed.toString());
	}

	@Test
	void socketBufferWriteBufferKeepsRoomForAPacketThatFits() {
		SocketBuffer sb = new SocketBuffer();
		sb.appendToWriteBuffer(new byte[300 * 1024]);
		sb.duplicateAndChangeWriteBuf();
		sb.appendToWriteBuffer(new byte[100 * 1024]);
		// 100K written in a 512K buffer: a 300K packet fits without shrinking it
		sb.appendToWriteBuffer(new byte[300 * 1024]);
		// 409600 + 8 = 409608 shows that both later appends landed in the current write buffer
		// after the duplicate call.
		assertEquals(400 * 1024 + 8, sb.getWriteBuffer().position());
	}
}
