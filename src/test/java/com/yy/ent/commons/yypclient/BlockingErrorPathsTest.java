/*
 * Tests how the blocking YYPClient handles a misbehaving peer; each test builds a client against
 * its own loopback server. That server reads each request frame and passes it to an Answer
 * callback along with the connection index, which counts from 0. If the callback or a read throws,
 * the server drops that connection and accepts the next. The cases are a peer closing without
 * replying, a reply split across writes, an oversized length and a reply slower than the timeout.
 */
package com.yy.ent.commons.yypclient;

import static org.junit.jupiter.api.Assertions.*;

import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.marshal.ObjectMarshal;
import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** What the blocking clients do when the peer misbehaves, each against a tiny server of its own. */
class BlockingErrorPathsTest {
	interface Answer {
		void answer(int connection, Socket socket, byte[] frame) throws Exception;
	}

	/** Accepts connections one after another, reads each request frame and lets answer reply. */
	static YYPClient<?, ?> clientOf(final Answer answer) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			for (int connection = 0; ; connection++) {
				try (Socket socket = serverSocket.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] head = new byte[4];
						in.readFully(head);
						// The little-endian first int is taken as the whole frame length, length
						// word included; a value of 10 means 6 more bytes follow.
						byte[] frame = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
						// The length word is copied into the frame, so writing the frame back
						// echoes the request byte for byte.
						System.arraycopy(head, 0, frame, 0, 4);
						in.readFully(frame, 4, frame.length - 4);
						answer.answer(connection, socket, frame);
					}
				} catch (Exception e) {
					// next connection
				}
			}
		});
		t.setDaemon(true);
		t.start();
		// The server thread is a daemon stuck in accept, so it never stops a test run from ending.
		return new YYPClient<Object, Object>("127.0.0.1", serverSocket.getLocalPort());
	}

	static ClientRequest request(int uri) {
		return new ClientRequest(new YYProtoHeader(uri));
	}

	@Test
	void peerClosingWithoutReplyReconnects() throws Exception {
		// Connection 0 is closed on its first request, so the first call must fail. The second
		// call only succeeds if the client opened connection 1, which echoes.
		YYPClient<?, ?> client = clientOf((connection, socket, frame) -> {
			if (connection == 0) {
				socket.close();
			} else {
				socket.getOutputStream().write(frame);
			}
		});
		assertThrows(NetworkException.class, () -> client.sendAndWait(request(1)));
		assertEquals(2, client.sendAndWait(request(2)).getHeader().uri);
		client.close();
	}

	@Test
	void replyHeaderSplitAcrossSegmentsIsReadWhole() throws Exception {
		YYPClient<?, ?> client = clientOf((connection, socket, frame) -> {
			// One byte first and the rest after 100 ms, so the client must keep reading until the
			// whole length word and header have arrived.
			socket.getOutputStream().write(frame, 0, 1);
			Thread.sleep(100);
			socket.getOutputStream().write(frame, 1, frame.length - 1);
		});
		// a reply over 255 bytes, so the header's second byte is not zero
		String text = new String(new char[300]).replace('\0', 'x');
		// Item marshals an int and a String, so the echo returns uri 4 and the 300-character name
		// intact.
		ClientResponse rsp = client.sendAndWait(new ClientRequest(new YYProtoHeader(4), new ObjectMarshal(new ClientJobsTest.Item(4, text))));
		assertEquals(4, rsp.getHeader().uri);
		assertEquals(text, ClientJobsTest.popItem(rsp).name);
		client.close();
	}

	@Test
	void replyOverSizeCeilingFails() throws Exception {
		// Only a length word is sent, claiming 64 MiB + 1 = 67108865 bytes. The test expects the
		// client to refuse it with an UnpackException wrapped in NetworkException.
		YYPClient<?, ?> client = clientOf((connection, socket, frame) -> socket.getOutputStream()
				.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(64 * 1024 * 1024 + 1).array()));
		NetworkException e = assertThrows(NetworkException.class, () -> client.sendAndWait(request(1)));
		assertInstanceOf(UnpackException.class, e.getCause());
		client.close();
	}

	@Test
	void replySlowerThanTimeoutFails() throws Exception {
		// The server never replies, so the 100 ms read must time out and surface a
		// SocketTimeoutException as the cause.
		YYPClient<?, ?> client = clientOf((connection, socket, frame) -> Thread.sleep(2000));
		NetworkException e = assertThrows(NetworkException.class, () -> client.sendAndWait(request(1), 100));
		assertInstanceOf(SocketTimeoutException.class, e.getCause());
		client.close();
	}
}
