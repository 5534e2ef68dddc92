/*
 * Runs one selector thread that owns a non-blocking socket channel: callers queue outgoing buffers
 * and arm connects, and that thread does the connecting, writing and reading. reconnect sets
 * needToConnect and wakes the selector, so connect and channel registration happen on the run
 * thread. sendBytes queues into bufQueue and adds OP_WRITE interest. Read data builds up in the
 * SocketBuffer, and processReadBuf cuts it into length-prefixed frames that it hands to the
 * abstract processPacket on that same thread. dispose ends the loop, after which run closes the
 * channel and selector under disposalLock.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.util.ProtocolValue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S and R only type the Client interface; outgoing data goes in as ByteBuffers or Packs, and
 * incoming frames come out through processPacket.
 */
public abstract class NonBlockingClient<S extends Packet, R extends Packet> extends Thread implements
		Client<S, R> {
	protected static Logger logger = LoggerFactory.getLogger(NonBlockingClient.class);
	protected String ip;
	protected int port;

	protected SocketChannel clientChannel;
	protected Selector selector;
	protected SocketBuffer sb;

	/**
	 * Invoked on the selector thread each time a pending connect completes in doSelect.
	 */
	private ReconnectListener reconnectListener;

	protected int maxPacketSize = 64 * 1024 * 1024;
	/**
	 * -1 means the next four buffered bytes are a frame header; otherwise it holds the full frame
	 * length, header included, from a header already consumed from the buffer.
	 */
	private int curPacketSize = -1;

	private volatile boolean disposing;
	private volatile boolean disposed;
	/**
	 * Keeps run looping; it is set in init and cleared only by dispose.
	 */
	private volatile boolean selectable;

	protected final Object disposalLock = new Object();

	/**
	 * Marks a connection attempt as armed or finished, unlike isConnected(), which reports the
	 * channel itself; reconnect and doSelect set it, and close or a failed connect clears it.
	 */
	private volatile boolean isConnected;
	/**
	 * Set by reconnect and consumed by run, which clears it before calling connect.
	 */
	private volatile boolean needToConnect;

	/**
	 * Outgoing buffers, written head first by onWrite.
	 */
	private ByteBufQueue bufQueue;

	/**
	 * The channel's registration with selector, replaced on each connect.
	 */
	private SelectionKey selectionKey;

	/**
	 * Only prepares state; the selector thread starts on the first reconnect or startupWorker
	 * call.
	 */
	public NonBlockingClient(String ip, int port) throws Exception {
		init(ip, port);
	}

	public void setReconnectListener(ReconnectListener rl) {
		this.reconnectListener = rl;
	}

	public void init(String ip, int port) throws Exception {
		selectable = true;
		this.ip = ip;
		this.port = port;
		selector = Selector.open();
		sb = new SocketBuffer();
		bufQueue = new ByteBufQueue();
	}

	public void startupWorker() throws Exception {
		start();
	}

	@Override
	public void reconnect() throws Exception {
		logger.debug(" reconnect isConnected:" + isConnected);
		// The flag, not the channel state, decides: once an attempt is armed, further calls return
		// at once until close or a failed connect clears it.
		if (isConnected) {
			return;
		}
		isConnected = true;
		needToConnect = true;
		// A Thread may be started only once, so the worker is started only when it is not already
		// running.
		if (!isAlive()) {
			startupWorker();
		}
		// Wakes a blocking select so run sees needToConnect without waiting out the timeout.
		wakeup();
	}

	private void connect() throws IOException {
		if (clientChannel == null || !clientChannel.isOpen()) {
			clientChannel = SocketChannel.open();
		}
		clientChannel.configureBlocking(false);
		// This runs on the selector thread, so registration does not wait on a select in progress;
		// interest stays 0 until the connect outcome is known.
		selectionKey = clientChannel.register(selector, 0);
		InetSocketAddress addr = new InetSocketAddress(ip, port);
		boolean isCon = clientChannel.connect(addr);
		if (!isCon) {
			logger.debug("not connect now, connected by io thread finish");
			// The pending connect is completed with finishConnect in doSelect's OP_CONNECT branch.
			selectionKey.interestOps(SelectionKey.OP_CONNECT);
			return;
		} else {
			// Registering again with the same selector only replaces the interest set of the
			// existing key.
			clientChannel.register(selector, SelectionKey.OP_READ);
			// Buffers queued while disconnected got no OP_WRITE from addSelectorKey, so writing is
			// scheduled here.
			if (bufQueue.size() > 0) {
				addSelectorKey(SelectionKey.OP_WRITE);
			}
		}
	}

	public int getLocalPort() throws Exception {
		if (clientChannel != null) {
			return clientChannel.socket().getLocalPort();
		} else {
			return -1;
		}
	}

	@Override
	public boolean isConnected() {
		if (clientChannel == null) {
			return false;
		} else {
			return clientChannel.isConnected();
		}
	}

	@Override
	public void close() throws IOException {
		logger.debug("close clientChannel isConnected:" + (clientChannel != null && clientChannel.isConnected()));
		if (clientChannel != null) {
			// Clearing the armed flag lets a later reconnect try again.
			isConnected = false;
			clientChannel.close();
			clientChannel = null;
		}
	}

	/**
	 * Sets socket timeout in millisecond unit. Non-blocking client does not
	 * care about timeout
	 */
	@Override
	public void setTimeout(int millisecond) throws Exception {
		if (clientChannel != null) {
			clientChannel.socket().setSoTimeout(millisecond);
		}
	}

	protected void sendBytes(ByteBuffer buf) throws IOException {
		sendBytes(buf, (byte) 0);
	}

	protected void sendBytes(ByteBuffer buf, byte protoType) throws IOException {
		// After dispose, buffers are dropped without error.
		if (disposed) {
			return;
		}
		bufQueue.add(buf, protoType);
		addSelectorKey(SelectionKey.OP_WRITE);
		// The selector sees the new OP_WRITE interest only once its select returns.
		wakeup();
	}

	private void addSelectorKey(int addSet) {
		// Interest is only added for a connected channel; buffers queued earlier are flushed when
		// the connect completes, in connect or in doSelect's OP_CONNECT branch.
		if (clientChannel == null || !clientChannel.isConnected()) {
			logger.error("the clientChannel is not connected");
			return;
		}
		SelectionKey key = clientChannel.keyFor(selector);
		if (key == null) {
			logger.error("the SelectionKey is null");
			return;
		}
		selectAdd(key, addSet);
	}

	protected void sendPacket(Pack pack) throws IOException {
		ByteBuffer data = pack.getBuffer();
		// The protocol type rides in the frame header, as in BlockingClient.sendPacket.
		byte protoType = pack.getAttachment() == null ? 0 : Byte.parseByte(pack.getAttachment().toString());
		sendBytes(data, protoType);
	}

	protected void sendByteBuffer(ByteBuffer data) throws IOException {
		sendBytes(data);
	}

	private void selectAdd(SelectionKey key, int addSet) {
		if (key.isValid()) {
			// ORs the bits into the interest set; a cancelled key is skipped.
			int oldOps = key.interestOps();
			oldOps |= addSet;
			key.interestOps(oldOps);
		}
	}

	private void selectRemove(SelectionKey key, int removeSet) {
		int oldOps = key.interestOps();
		oldOps &= ~removeSet;
		key.interestOps(oldOps);
	}

	protected byte[] receiveBytes() throws IOException {
		// Packets are read on the selector thread and handed to processPacket; reading the channel
		// here would race it.
		throw new IOException("packets are delivered to processPacket, not returned by receive");
	}

	protected ByteBuffer receiveByteBuffer() throws IOException {
		// Both wrappers go through receiveBytes and so end in its IOException.
		return ByteBuffer.wrap(receiveBytes());
	}

	protected Unpack receivePacket() throws IOException {
		return new Unpack(receiveBytes());
	}

	/**
	 * Reads until the socket has nothing more, parsing after each read; every exit returns null,
	 * so data reaches subclasses only through processPacket.
	 */
	private byte[] readBytes(SelectionKey key) throws IOException {
		SocketChannel channel = (SocketChannel) key.channel();
		while (true) {
			int count = channel.read(sb.getReadBuffer());
			// -1 means the peer closed its side of the stream.
			if (count == -1) {
				if (channel.isOpen()) {
					onClose(key);
				}
				return null;
			}
			// A zero-byte read with free space means the socket is drained, so the read buffer
			// shrinks back toward its default size before waiting for the next OP_READ.
			if (count == 0 && sb.getReadBuffer().hasRemaining()) {
				sb.decCapacity();
				return null;
			}
			// processReadBuf returns false while more complete frames are buffered, so this loop
			// hands every complete frame to processPacket before the next read.
			while (!processReadBuf())
				;
		}
	}

	@Override
	public void run() {
		while (selectable) {
			// While a connect is armed, the loop polls with selectNow instead of blocking, so
			// connect runs on this same pass.
			if (needToConnect) {
				try {
					selector.selectNow();
				} catch (IOException e) {
					logger.error("selectNow", e);
				}
			} else {
				doSelect();
			}

			if (needToConnect) {
				needToConnect = false;
				try {
					connect();
				} catch (Exception e) {
					logger.error("connect", e);
					// reconnect armed the flag; cleared so that a later reconnect tries again.
					isConnected = false;
				}
			}
		}
		if (isDisposing()) {
			try {
				synchronized (disposalLock) {
					// Checked again under the lock that dispose holds while it sets disposing.
					if (isDisposing()) {
						close();
						if (selector != null) {
							selector.close();
							selector = null;
						}
						sb = null;
					}
				}
			} catch (Exception e) {

			}
		}
		logger.debug("isDisposing.......over");
	}

	private void doSelect() {
		try {
			// dispose, reconnect and sends wake the selector; the one-second timeout is a fallback.
			if (selector.select(1000) == 0) {
				return;
			}
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey key = it.next();
				it.remove();
				// A cancelled key closes the connection and ends this round of selected keys.
				if (!key.isValid()) {
					onClose(key);
					return;
				}
				int readyOps = key.readyOps();
				try {
					if ((readyOps & SelectionKey.OP_READ) != 0) {
						onRead(key);
						// onRead closes the channel on end of stream or a bad frame; write and
						// connect handling is then skipped.
						if (!isConnected()) {
							return;
						}
					}
					if ((readyOps & SelectionKey.OP_WRITE) != 0) {
						logger.debug("isWritable");
						onWrite(key);
					}
					if ((readyOps & SelectionKey.OP_CONNECT) != 0) {
						logger.debug("isConnectable");
						isConnected = true;
						int ops = key.interestOps();
						ops &= ~SelectionKey.OP_CONNECT;
						key.interestOps(ops);
						// finishConnect completes the non-blocking connect started in connect.
						if (clientChannel.isConnectionPending()) {
							clientChannel.finishConnect();
							logger.debug("has finishConnect........");
						}
						if (!selectionKey.isValid()) {
							return;
						}
						int interestOps = selectionKey.interestOps();
						// OP_READ is added because connect left only OP_CONNECT in the interest
						// set.
						if ((interestOps & SelectionKey.OP_READ) == 0) {
							selectionKey.interestOps(interestOps | SelectionKey.OP_READ);
						}
						if (reconnectListener != null) {
							reconnectListener.onReconnect();
						}
						// Buffers queued before the connect completed are written now.
						if (bufQueue.size() > 0) {
							onWrite(key);
						}
					}
				} catch (IOException ex) {
					logger.error("process SelectionKey error.", ex);
					// An I/O failure closes the connection; other exceptions below are only logged
					// and the channel stays open.
					onClose(key);
				} catch (Exception ex) {
					logger.error("process SelectionKey error.", ex);
				}
			}
		} catch (Exception ex) {
			logger.error("NioServerSocket exit.", ex);
		}
	}

	/**
	 * Repeat calls return early on disposed, and disposing, checked under disposalLock, lets
	 * dispose0 run at most once.
	 */
	public final void dispose() {
		if (disposed) {
			return;
		}
		synchronized (disposalLock) {
			if (!disposing) {
				disposing = true;
				try {
					dispose0();
				} catch (Exception e) {
				}
			}
		}
		// run leaves its loop on a pass after this, then finds disposing set and closes the
		// channel and selector.
		selectable = false;
		disposed = true;
	}

	public final boolean isDisposing() {
		return disposing;
	}

	protected final void dispose0() throws Exception {
		wakeup();
	}

	protected void wakeup() {
		if (this.selector != null) {
			this.selector.wakeup();
		}
	}

	/**
	 * Each buffer is flipped before writing, so bufQueue must hold it with its position just after
	 * its last byte.
	 */
	private void onWrite(SelectionKey key) throws IOException {
		ByteBuffer buf = bufQueue.getCurBuf();
		if (buf == null) {
			return;
		}
		SocketChannel channel = (SocketChannel) key.channel();
		// write queued buffers until the queue is empty
		while (true) {
			buf.flip();
			channel.write(buf);
			// On a partial write, compact and the next flip keep only the unwritten bytes, and the
			// loop retries at once instead of waiting for another OP_WRITE.
			if (buf.hasRemaining()) {
				buf.compact();
				continue;
			}
			// OP_WRITE is removed after each finished buffer, but the loop still goes on to the
			// next queued one.
			selectRemove(key, SelectionKey.OP_WRITE);
			bufQueue.removeCur();
			buf = bufQueue.getCurBuf();
			if (buf == null) {
				return;
			}
		}
	}

	public void onRead(SelectionKey key) throws Exception {
		readBytes(key);
	}

	/**
	 * Cancels the key and closes the channel, then close() clears clientChannel and the armed
	 * flag.
	 */
	private void onClose(SelectionKey key) throws IOException {
		logger.warn("client onClose....");
		key.cancel();
		key.channel().close();
		close();
	}

	/**
	 * Frame is a 4-byte little-endian first int (protocol type and a length that counts itself,
	 * split by ProtocolValue), then the body; e.g. length 10 means a 6-byte body. Returns true
	 * when more input is needed, false when more complete packets are already buffered.
	 */
	private boolean processReadBuf() throws IOException {
		try {
			// Flipped to read what was appended since the last call; the compact in finally
			// returns it to write mode on every path, early returns included.
			sb.getReadBuffer().flip();
			if (curPacketSize == -1) {
				if (sb.getReadBuffer().remaining() < 4) {
					logger.debug("processReadBuf length not enough, need 4 buffer:" + sb.getReadBuffer());
					return true;
				}
				// getInt consumes the header, and curPacketSize keeps its length, so a body that
				// arrives over several reads is resumed without the header.
				curPacketSize = ProtocolValue.parse(sb.getReadBuffer().getInt())[1];
				// Grows the read buffer to fit the body; a body beyond SocketBuffer's maximum
				// throws, and the catch turns that into a close.
				sb.incCapacity(curPacketSize - 4);
			}
			if (sb.getReadBuffer().remaining() < (curPacketSize - 4)) {
				logger.debug("processReadBuf packet size not enough, need " + curPacketSize + " now:"
						+ sb.getReadBuffer().remaining() + ",buffer:" + sb.getReadBuffer());
				sb.incCapacity(curPacketSize - 4);
				return true;
			} else {
				byte[] bytes = new byte[curPacketSize - 4];
				sb.getReadBuffer().get(bytes, 0, curPacketSize - 4);
				// Taken before processPacket runs, and before compact moves the leftover bytes.
				boolean hasRemaining = sb.getReadBuffer().hasRemaining();
				curPacketSize = -1;
				processPacket(bytes);
				if (!hasRemaining) {
					return true;
				} else {
					logger.debug("processReadBuf buffer:" + sb.getReadBuffer());
					return false;
				}
			}
		} catch (Exception e) {
			// Any failure drops the partial frame state and closes the connection.
			logger.error("processReadBuf_error", e);
			curPacketSize = -1;
			close();
			return true;
		} finally {
			sb.getReadBuffer().compact();
		}
	}

	/**
	 * Receives one frame body without its 4-byte header, on the selector thread, so a slow
	 * implementation delays all later reads and writes.
	 */
	protected abstract void processPacket(byte[] bytes);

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

}
