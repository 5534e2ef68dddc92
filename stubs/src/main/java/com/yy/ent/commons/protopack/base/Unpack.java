/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian reader over a byte array, the counterpart of Pack.
 */
public class Unpack {
    private final ByteBuffer buffer;
    private Object attachment;

    public Unpack(byte[] bytes) {
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int popInt() {
        return buffer.getInt();
    }

    public short popShort() {
        return buffer.getShort();
    }

    public long popLong() {
        return buffer.getLong();
    }

    public byte popByte() {
        return buffer.get();
    }

    public boolean popBoolean() {
        return popByte() != 0;
    }

    public String popVarstr() {
        byte[] bytes = new byte[popShort() & 0xFFFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A new Unpack over the unread rest; reading it does not move this one. */
    public Unpack copy() {
        byte[] rest = new byte[buffer.remaining()];
        buffer.duplicate().get(rest);
        Unpack copy = new Unpack(rest);
        copy.attachment = attachment;
        return copy;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }
}
