/*
 * Keeps one lazily opened TCP socket and exchanges length-prefixed packets over it. sendPacket and
 * sendBytes connect on demand, discard leftover input, and write a 4-byte little-endian header
 * followed by the payload. receivePacket and receiveBytes read the header, check the size and read
 * the body. Every one of these reads and writes runs while holding the lock on this client. On any
 * failure they call getMsgAndReconnect and rethrow a NetworkException that holds the old and new
 * socket descriptions. reconnect reads ip, port and both timeouts, and replaces socket and both
 * streams each time it runs.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;
import com.yy.ent.commons.protopack.util.ProtocolValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阻塞模式客户端
 * 
 * @param <S> 客户端请求
 * @param <R> 服务器响应
 */
public abstract class BlockingClient<S extends Packet, R extends Packet> implements Client<S, R> {
	protected Socket socket = null; // 连接socket
	protected String ip; // 连接ip
	protected int port; // 连接port
	/**
	 * Both streams are replaced on every reconnect, and all reads and writes go through them.
	 */
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;
	/**
	 * 64 * 1024 * 1024 is 67108864 bytes; only receiveBytes checks against this field.
	 */
	protected int maxPacketSize = 64 * 1024 * 1024;
	/**
	 * Connect timeout in milliseconds passed to Socket.connect, where 0 means wait without limit.
	 */
	protected int cTimeout;
	/**
	 * Read timeout in milliseconds, applied to every new socket in reconnect and changed by
	 * setTimeout; 0 blocks indefinitely.
	 */
	protected int soTimeout;

	protected static Logger logger = LoggerFactory.getLogger(BlockingClient.class);

	/**
	 * When true, AbstractBlockingClient.sendAndWait closes the socket after each exchange.
	 */
	protected boolean isTransient = false;

	/**
	 * 阻塞模式客户端连接
	 * 
	 * @param ip
	 *            服务器ip
	 * @param port
	 *            服务器port
	 */
	public BlockingClient(String ip, int port) {
		this(ip, port, false);
	}

	/**
	 * 阻塞模式客户端连接
	 *
	 * @param ip
	 *            服务器ip
	 * @param port
	 *            服务器port
	 * @param isTransient
	 *            是否短连接
	 */
	public BlockingClient(String ip, int port, boolean isTransient) {
		// Both timeouts default to 0, so connecting and reading wait without limit.
		this(ip, port, 0, 0, isTransient);
	}

	/**
	 * 阻塞模式客户端连接
	 *
	 * @param ip
	 *            服务器ip
	 * @param port
	 *            服务器port
	 * @param cTimeout
	 *            最大连接时间(毫秒)
	 * @param soTimeout
	 *            最大阻塞时间(毫秒) <br />
	 *            值为0标示永不超时
	 */
	public BlockingClient(String ip, int port, int cTimeout, int soTimeout) {
		this(ip, port, cTimeout, soTimeout, false);
	}

	/**
	 * 阻塞模式客户端连接
	 *
	 * @param ip
	 *            服务器ip
	 * @param port
	 *            服务器port
	 *@param cTimeout
	 *            最大连接时间(毫秒)
	 * @param soTimeout
	 *            最大阻塞时间(毫秒) <br />
	 *            值为0标示永不超时
	 * @param isTransient
	 *            是否短连接
	 */
	public BlockingClient(String ip, int port, int cTimeout, int soTimeout, boolean isTransient) {
		this.ip = ip;
		this.port = port;
		this.cTimeout = cTimeout;
		this.soTimeout = soTimeout;
		this.isTransient = isTransient;
	}

	/**
	 * 获得本地ip
	 * 
	 * @return 本地ip
	 */
	public String getLocalIp() {
		// socket stays null until the first reconnect, so null is returned before any connect.
		if (socket != null) {
			return socket.getLocalAddress().getHostAddress();
		}
		return null;
	}

	/**
	 * 获得本地port
	 * 
	 * @return 本地port
	 */
	public int getLocalPort() {
		if (socket != null) {
			return socket.getLocalPort();
		}
		return 0;
	}

	@Override
	public void reconnect() throws Exception {
		// A failure closing the old socket is only logged, so a new socket is still created.
		if (socket != null) {
			try {
				close();
			} catch (IOException e) {
				logger.error("Close socket error,", e);
			}
		}
		socket = new Socket();
		// With a null ip, InetAddress.getByName(null) gives the loopback address.
		final SocketAddress socketAddress = ip != null ? new InetSocketAddress(ip, port) : new InetSocketAddress(InetAddress.getByName(null), port);
		socket.connect(socketAddress, cTimeout);
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		// The read timeout is set on each new socket, so a value from setTimeout carries over
		// after reconnects.
		socket.setSoTimeout(soTimeout);
		logger.info("socket connected,info=" + toString());
	}

	/**
	 * 是否处于连接状态
	 * 
	 * @return 返回是否处于连接状态
	 */
	@Override
	public boolean isConnected() {
		if (socket == null) {
			return false;
		}
		// Socket.isConnected stays true once connected, even after close, so isClosed must also be
		// checked.
		return socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void close() throws IOException {
		// An already closed socket is skipped, so repeated close calls do nothing and log nothing.
		if (socket != null && !socket.isClosed()) {
			// shutdownOutput throws on a socket that never connected or was reset; it is closed anyway.
			try {
				socket.shutdownOutput();
			} finally {
				socket.close();
			}
			logger.warn("after socket close,info=" + toString());
		}
	}

	@Override
	public void setTimeout(int soTimeout) throws Exception {
		// Values of 0 or below are ignored, so this method cannot switch back to no timeout; an
		// unchanged value skips the socket call.
		if (soTimeout <= 0 || soTimeout == this.soTimeout) {
			return;
		}
		// The field is set before the socket so an unconnected client picks the value up in
		// reconnect.
		this.soTimeout = soTimeout;
		try {
			if (socket != null && isConnected()) {
				socket.setSoTimeout(soTimeout);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * 发送字节
	 * 
	 * @param bytes
	 *            要发送的字节
	 * @throws Exception
	 */
	protected void sendBytes(byte[] bytes) throws Exception {
		try {
			if (!isConnected()) { // 如果没连接则连接
				reconnect();
			}
			// The header holds the whole frame length including its own 4 bytes, e.g. a 10-byte
			// body gives 14; unlike sendPacket, no protocol type is combined in.
			final ByteBuffer out = ByteBuffer.allocate(4);
			out.order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(bytes.length + 4);
			synchronized (this) {
				// Bytes left unread from an earlier exchange are dropped so the next read starts
				// at this request's reply.
				clearInputBuffer();
				outputStream.write(out.array());
				outputStream.write(bytes);
			}
		} catch (Exception ex) {
			// The socket is replaced before rethrowing so the next call starts fresh; if reconnect
			// itself fails, its exception propagates instead.
			final String errmsg = getMsgAndReconnect();
			throw new NetworkException(ex.getMessage() + "," + errmsg, ex);
		}
	}

	/**
	 * 发送数据包
	 * 
	 * @param pack
	 *            数据包
	 * @throws Exception 以正常发送数据包则可能会抛出异常
	 */
	protected void sendPacket(Pack pack) throws Exception {
		try {
			if (!isConnected()) { // 如果没连接则连接
				reconnect();
			}

			synchronized (this) {
				clearInputBuffer();
				
				// The payload is the bytes between the buffer's position and limit.
				final ByteBuffer data = pack.getBuffer();

				final ByteBuffer out = ByteBuffer.allocate(data.limit() - data.position() + 4);
				out.order(ByteOrder.LITTLE_ENDIAN);
				
				// Example: 20 remaining payload bytes give len 24.
				int len = data.limit() - data.position() + 4;
				byte protoType = 0;
				// The protocol type is parsed from the attachment's string form, so JSONPClient's
				// Integer 1 becomes byte 1; with no attachment it stays 0.
				if (pack.getAttachment() != null) {
				    protoType = Byte.parseByte(pack.getAttachment().toString());
				}
				// combine packs length and type into one int; receivePacket splits it again with
				// ProtocolValue.parse.
				out.putInt(ProtocolValue.combine(len, protoType));
				out.put(data);
				// flip sets position to 0 and limit to the bytes written, so the write below sends
				// the whole frame.
				out.flip();
				
				outputStream.write(out.array(), out.position(), out.limit());
			}
		} catch (Exception ex) {
			final String errmsg = getMsgAndReconnect();	
			throw new NetworkException(ex.getMessage() + "," + errmsg, ex);
		}
	}

	/**
	 * 接收数据
	 * 
	 * @return byte[]接收到的数据
	 * @throws Exception 
	 * @throws NetworkException 如果网络异常，将导致重连
	 */
	protected byte[] receiveBytes() throws Exception {
		try {
	
			synchronized (this) {
				final byte[] lengthBytes = new byte[4];
				// The header may arrive split across segments, so it is read until all 4 bytes are in.
				for (int ret = 0, n; ret < 4; ret += n) {
					if ((n = inputStream.read(lengthBytes, ret, 4 - ret)) == -1) {
						throw new IOException("Connection closed by peer.");
					}
				}
				final Unpack lengthUnpack = new Unpack(lengthBytes);
				// Here the whole header int is taken as the size, with no protocol type split off.
				final int packetSize = lengthUnpack.popInt();
	
				// The range is checked before allocating, so a corrupt header cannot request a
				// buffer over maxPacketSize.
				if (packetSize < 0 || packetSize > maxPacketSize) {
					throw new UnpackException("Invalid packet, size = " + packetSize + " (from port : " + socket.getLocalPort() + " to port : " + socket.getPort() + ")");
				}
	
				// The 4 header bytes are already consumed, so only the rest of the frame is read.
				final byte[] packetBytes = new byte[packetSize - 4];
	
				// read may return fewer bytes than asked for, so it loops until the body is full.
				for (int size = 0; size < packetSize - 4; size += inputStream.read(packetBytes, size, packetSize - 4 - size))
					;
	
				return packetBytes;
			}
		} catch (Exception ex) {
			final String errmsg = getMsgAndReconnect();
			throw new NetworkException(ex.getMessage() + "," + errmsg, ex);
		}
	}

	/**
	 * 接收数据包
	 * 
	 * @return 接收到的数据包
	 * @throws Exception 
	 * @throws NetworkException 如果网络异常，将导致重连
	 */
	protected Unpack receivePacket() throws Exception {
		try {
			synchronized (this) {
				final byte[] lengthBytes = new byte[4];
				// The header may arrive split across segments, so it is read until all 4 bytes are in.
				for (int ret = 0, n; ret < 4; ret += n) {
					if ((n = inputStream.read(lengthBytes, ret, 4 - ret)) == -1) {
						throw new IOException("Connection closed by peer.");
					}
				}
				final Unpack lengthUnpack = new Unpack(lengthBytes);
				// parse returns the protocol type at index 0 and the frame length at index 1.
				int[] protoValue = ProtocolValue.parse(lengthUnpack.popInt());

				final int packetSize = protoValue[1];

				// This limit is a local constant of the same 64 MiB, so changing maxPacketSize has
				// no effect here.
				final int maxlen = 64 * 1024 * 1024;
				if (packetSize < 0 || packetSize > maxlen) {
					throw new UnpackException("Invalid packet, size = " + packetSize + " (from port : " + socket.getLocalPort() + " to port : " + socket.getPort() + ")");
				}

				byte[] packetBytes = new byte[packetSize - 4];

				for (int size = 0; size < packetSize - 4; size += inputStream.read(packetBytes, size, packetSize - 4 - size)) {
					;
				}

				// Unpack对象
				Unpack packetUnpack = new Unpack(packetBytes);
				final byte protoType = (byte) protoValue[0];
				// The type travels with the Unpack so the caller can tell which protocol the body
				// uses.
				packetUnpack.setAttachment(protoType);

				return packetUnpack;
			}
		} catch (Exception ex) {
			final String errmsg = getMsgAndReconnect();
			throw new NetworkException(ex.getMessage() + "," + errmsg, ex);
		}
	}

	// 清除输入流中残留的数据
	private void clearInputBuffer() throws IOException {
		// available counts bytes readable without blocking; that many are skipped and the count is
		// logged.
		int available = inputStream.available();
		if (available > 0) {
			long skip = inputStream.skip(available);
			logger.warn("connection has dirty data, socket:" + socket + ",bytes:" + available + ",skip：" + skip);
		}
	}

	// 字节数组转十六进制字符串
	public static String bytesToHexString(byte[] src) {
		final StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input gives null rather than an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking maps negative bytes to 0–255, so e.g. byte -1 gives "ff" and 0x0A is padded
			// to "0a".
			final int v = src[i] & 0xFF;
			final String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	private String getErrorMsg() {
		return "socket info=" + this.toString();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		// The socket's string form is used in the connect, close and error messages.
		if (this.socket != null) {
			return this.socket.toString();
		} else {
			return "Socket[unconnected]";
		}
	}

	/**
	 * 是否短连接
	 * 
	 * @return 是否短连接
	 */
	public boolean isTransient() {
		return isTransient;
	}

	/**
	 * The socket is described before and after reconnect so the thrown NetworkException shows
	 * both.
	 */
	private String getMsgAndReconnect() throws Exception {
		String oldmsg = getErrorMsg(); // 老的连接socket info
		reconnect();
		String newmsg = getErrorMsg(); // 重连后的socket info
		return "original socket: " + oldmsg + ", reconnected socket: " + newmsg;
	}
}
