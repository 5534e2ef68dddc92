/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Growable little-endian writer.
 */
public class Pack {
    private ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
    private Object attachment;

    private ByteBuffer room(int size) {
        if (buffer.remaining() < size) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + size));
            bigger.order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    public void putInt(int value) {
        room(4).putInt(value);
    }

    public void putShort(short value) {
        room(2).putShort(value);
    }

    public void putLong(long value) {
        room(8).putLong(value);
    }

    public void putByte(byte value) {
        room(1).put(value);
    }

    public void putBoolean(boolean value) {
        putByte((byte) (value ? 1 : 0));
    }

    /** 2-byte unsigned length, then the UTF-8 bytes. */
    public void putVarstr(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putShort((short) bytes.length);
        room(bytes.length).put(bytes);
    }

    /** A read view of the bytes written: position 0, limit at the end of the data. */
    public ByteBuffer getBuffer() {
        ByteBuffer view = buffer.duplicate();
        view.flip();
        return view;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        ByteBuffer data = getBuffer();
        while (data.hasRemaining()) {
            sb.append(String.format("%02x", data.get()));
        }
        return sb.toString();
    }
}
