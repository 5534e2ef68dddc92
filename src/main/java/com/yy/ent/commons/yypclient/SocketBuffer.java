/*
 * Holds a little-endian read buffer and write buffer that start at a default capacity, grow on
 * demand up to a maximum and shrink back to the default when their content fits. Growth takes the
 * larger of double the capacity and the exact requirement, capped at the maximum; a request above
 * the maximum throws BufferOverflowException. NonBlockingClient drives the read side, calling
 * incCapacity while parsing a frame and decCapacity after the socket is drained. The write side
 * prefixes each packet with a length int, and duplicateAndChangeWriteBuf hands out the written
 * bytes and rewinds the position.
 */
package com.yy.ent.commons.yypclient;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Little-endian read and write buffers that grow up to a maximum capacity
 * and shrink back to the default capacity.
 */
public class SocketBuffer {
	private static Logger LOGGER = LoggerFactory.getLogger(SocketBuffer.class);

	/** max capacity of ByteBuffer for reading or writing; default 2M */
	private int m_maxCapacity = 2048 * 1024;
	/** default capacity of the buffers */
	private int m_capacity = 256 * 1024; // 256K
	/** buffer Input data from network into this buffer */
	private ByteBuffer m_readbuf;
	/** buffer Output data with this buffer */
	private ByteBuffer m_writebuf;

	/**
	 * Both buffers start at the default capacity, in write mode at position 0.
	 */
	public SocketBuffer() {
		this.m_readbuf = ByteBuffer.allocate(m_capacity);
		this.m_writebuf = ByteBuffer.allocate(m_capacity);
		this.m_readbuf.order(ByteOrder.LITTLE_ENDIAN);
		this.m_writebuf.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Expects the read buffer in write mode, where position is the count of buffered bytes; e.g. a
	 * 524288-byte buffer holding 1000 bytes is replaced by a 262144-byte one with those bytes at 0
	 * to 999.
	 */
	public void decCapacity() {
		if (m_readbuf.capacity() == m_capacity) {
			return;
		}
		int size = m_readbuf.position();
		if (size < m_capacity) {
			LOGGER.info(" before decCapacity:" + m_readbuf.toString());
			ByteBuffer newBuffer = ByteBuffer.allocate(m_capacity);
			newBuffer.order(m_readbuf.order());
			m_readbuf.flip();
			newBuffer.put(m_readbuf);
			this.m_readbuf = newBuffer;
			LOGGER.info(" after decCapacity:" + m_readbuf.toString());
		}
	}

	/**
	 * When processing the reading buf, want to enlarge it.
	 */
	public void incCapacity(int increament) throws BufferOverflowException {
		// Called while the buffer is flipped for reading, so position is the read offset; the new
		// buffer gets only the unread bytes and is flipped again, leaving it in read mode.
		int rem = m_readbuf.capacity() - m_readbuf.position();
		if (rem > increament) {
			return;
		}
		if (increament > m_maxCapacity) {
			LOGGER.error("ReadBuffer maximun size reached " + this.m_maxCapacity);
			throw new BufferOverflowException();
		}
		// E.g. capacity 262144, position 4, 100 unread, increment 300000: required is 262144 +
		// 300000 - 100 = 562044, which beats doubling (524288), stays under 2097152 and becomes
		// the capacity.
		int requiredCapacity = m_readbuf.capacity() + increament - m_readbuf.remaining();
		int tmpCap = Math.max(m_readbuf.capacity() * 2, requiredCapacity);
		int newCapacity = Math.min(tmpCap, m_maxCapacity);
		int addCapacity = newCapacity - m_readbuf.capacity();
		if (newCapacity == m_maxCapacity) {
			LOGGER.warn("use the maxCapacity ReadBuffer,the m_maxCapacity=" + m_maxCapacity);
		}
		LOGGER.info("before incCapacity:" + m_readbuf.toString() + ",increament=" + addCapacity);
		ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
		newBuffer.order(m_readbuf.order());
		newBuffer.put(m_readbuf);
		this.m_readbuf = newBuffer;
		m_readbuf.flip();
		LOGGER.info("after incCapacity:" + this.m_readbuf.toString() + ",increament=" + addCapacity);
	}

	/**
	 * write a packet to buf
	 */
	public synchronized void appendToWriteBuffer(byte[] bytes) {
		// The prefix is the body length alone, e.g. 10 body bytes give 10.
		ensureWriteBufferCapacity(bytes.length + 4);
		this.m_writebuf.putInt(bytes.length);
		this.m_writebuf.put(bytes);
	}

	/**
	 * write a packet to buf
	 */
	public synchronized void appendToWriteBuffer(byte[] bytes, int offset, int length) {
		// Here the prefix counts its own four bytes, e.g. 10 body bytes give 14.
		int size = length + 4;
		ensureWriteBufferCapacity(size);
		this.m_writebuf.putInt(size);
		this.m_writebuf.put(bytes, offset, length);
	}

	/**
	 * dec or inc the write buffer
	 */
	private void ensureWriteBufferCapacity(int increament) {
		LOGGER.info("ensureWriteBufferCapacity increament" + increament + "  m_writebuf.capacity="
				+ m_writebuf.capacity() + " position:" + m_writebuf.position() + " limit:" + m_writebuf.limit());
		// Room left after the position decides: more than the packet needs and the buffer may
		// shrink; equal or less and it grows.
		int rem = m_writebuf.capacity() - m_writebuf.position();
		if (rem > increament) {
			decWriteBuffer(rem - increament);
		} else {
			incWriteBuffer(increament);
		}
	}

	/**
	 * inc the write buffer
	 */
	private void incWriteBuffer(int increament) {
		if (increament > m_maxCapacity) {
			LOGGER.info("WriteBuffer maximun size reached " + this.m_maxCapacity);
			throw new BufferOverflowException();
		}
		// Same sizing as incCapacity, but in write mode: flip copies everything written so far,
		// and the new buffer keeps the same position.
		int requiredCapacity = m_writebuf.capacity() + increament - m_writebuf.remaining();
		int tmpCap = Math.max(m_writebuf.capacity() * 2, requiredCapacity);
		int newCapacity = Math.min(tmpCap, m_maxCapacity);
		if (newCapacity == m_maxCapacity) {
			LOGGER.warn("use the maxCapacity WriteBuffer,the m_maxCapacity=" + m_maxCapacity);
		}
		ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
		newBuffer.order(m_writebuf.order());
		this.m_writebuf.flip();
		newBuffer.put(this.m_writebuf);
		this.m_writebuf = newBuffer;
		LOGGER.info("incCapacity WriteBuffer,the newCapacity=" + newCapacity + ",packet size=" + (increament + 4));
	}

	private void decWriteBuffer(int spare) {
		LOGGER.info("decWriteBuffer decreament " + spare + " m_capacity=" + m_capacity);
		if (this.m_writebuf.capacity() == m_capacity) {
			return;
		}
		// Shrinks only when current content plus the packet (the capacity less the spare room) is
		// below the default capacity.
		int size = m_writebuf.capacity() - spare;
		// E.g. capacity 524288, position 1000, packet 104: spare is 523184 and size is 1104, so
		// the buffer drops to 262144 with its 1000 bytes kept.
		if (size < m_capacity) {
			ByteBuffer newBuffer = ByteBuffer.allocate(m_capacity);
			newBuffer.order(this.m_writebuf.order());
			this.m_writebuf.flip();
			newBuffer.put(this.m_writebuf);
			this.m_writebuf = newBuffer;
			LOGGER.info("decCapacity WriteBuffer,the old buffer size=" + size + " m_capacity=" + m_capacity);
		} else {
			LOGGER.info("decWriteBuffer size>= m_capacity size=" + size + " m_capacity=" + m_capacity);
		}
	}

	public ByteBuffer getWriteBuffer() {
		return this.m_writebuf;
	}

	public ByteBuffer duplicateAndChangeWriteBuf() {
		// The duplicate shares the same bytes, so the caller must be done with it before the next
		// append overwrites them.
		ByteBuffer dbf = this.m_writebuf.duplicate();
		// hand out the written bytes and move the write position back by their length
		dbf.flip();
		// Position minus the written count is always 0, so the next append starts at the buffer's
		// start.
		this.m_writebuf.position(this.m_writebuf.position() - dbf.remaining());
		return dbf;
	}

	public ByteBuffer getReadBuffer() {
		return this.m_readbuf;
	}

	/**
	 * Demo of the read buffer cycle; incCapacity(50) returns early because far more than 50 bytes
	 * of room remain, so compact keeps the 6 unread bytes at the front.
	 */
	public static void main(String[] args) {
		SocketBuffer sbf = new SocketBuffer();
		System.out.println("write 8 bytes");
		sbf.getReadBuffer().putDouble(12112);
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("read 2 bytes");
		sbf.getReadBuffer().flip();
		sbf.getReadBuffer().get();
		sbf.getReadBuffer().get();
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("incCapacity 50 bytes");
		sbf.incCapacity(50);
		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("write 8 bytes");
		sbf.getReadBuffer().putDouble(13333333);
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("read all bytes");
		sbf.getReadBuffer().flip();
		System.out.println(sbf.getReadBuffer().toString());

		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());

		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());

		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());
	}
}
