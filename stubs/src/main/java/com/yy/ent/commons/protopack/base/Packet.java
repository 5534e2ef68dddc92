/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A header followed by its contents. Built from an Unpack, the header and the given contents are
 * read from it at once, and the rest is left for popMarshallable.
 */
public class Packet {
    protected Header header;
    protected Unpack unpack;
    protected List<Marshallable> contents = new ArrayList<Marshallable>();

    public Packet() {
    }

    public Packet(Header header, Marshallable... contents) {
        this(header, Arrays.asList(contents));
    }

    public Packet(Header header, List<Marshallable> contents) {
        this.header = header;
        this.contents.addAll(contents);
    }

    public Packet(Header header, Unpack unpack, Marshallable... contents) {
        this(header, unpack, Arrays.asList(contents));
    }

    public Packet(Header header, Unpack unpack, List<Marshallable> contents) {
        this(header, contents);
        this.unpack = unpack;
        header.unmarshal(unpack);
        for (Marshallable content : contents) {
            content.unmarshal(unpack);
        }
    }

    public Header getHeader() {
        return header;
    }

    public List<Marshallable> getContents() {
        return contents;
    }

    public void marshal(Pack pack) {
        header.marshal(pack);
        for (Marshallable content : contents) {
            content.marshal(pack);
        }
    }

    public void popMarshallable(Marshallable marshallable) {
        marshallable.unmarshal(unpack);
    }
}
