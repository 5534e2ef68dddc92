/*
 * Packet subtype whose header is a YYProtoHeader. Its constructors forward to Packet with
 * different combinations of header, Unpack and contents. The class adds a typed header getter and
 * a diagnostic toString that also prints the marshalled bytes.
 */
package com.yy.ent.commons.yypclient.protocol;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;

import java.util.List;

public class YYProtoPacket extends Packet {
    public YYProtoPacket() {
        super();
    }

    public YYProtoPacket(YYProtoHeader header) {
        super(header);
    }

    public YYProtoPacket(int uri, short resCode, Marshallable... contents) {
        super(new YYProtoHeader(uri, resCode), contents);
    }

    public YYProtoPacket(YYProtoHeader header, Marshallable... contents) {
        super(header, contents);
    }

    public YYProtoPacket(YYProtoHeader header, Unpack unpack) {
        super(header, unpack);
    }

    public YYProtoPacket(YYProtoHeader header, List<Marshallable> contents) {
        super(header, contents);
    }

    public YYProtoPacket(YYProtoHeader header, Unpack unpack, List<Marshallable> contents) {
        super(header, unpack, contents);
    }

    public YYProtoPacket(YYProtoHeader header, Unpack unpack, Marshallable... contents) {
        super(header, unpack, contents);
    }

    @Override
    public YYProtoHeader getHeader() {
        // The cast throws ClassCastException if the inherited header field holds any other Header
        // type.
        return (YYProtoHeader)header;
    }

    public void setHeader(YYProtoHeader header) {
        this.header = header;
    }

    @Override
    public String toString() {
        YYProtoHeader header = getHeader();
        StringBuilder sb = new StringBuilder(super.toString() + " YYProtoPacket head:" + header.toString() + " content: ");
        List<Marshallable> mars = getContents();
        for (Marshallable mar : mars) {
            // Every content item is followed by a comma, the last one included.
            sb.append(mar.toString()).append(",");
        }
        // toString marshals the whole packet into a fresh Pack just to print the buffer, so each
        // call costs a full serialisation.
        Pack p = new Pack();
        marshal(p);
        sb.append(" and buffer " + p.toString());
        return sb.toString();
    }
}
