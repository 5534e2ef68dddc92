/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.base;

public interface Marshallable {
    void marshal(Pack pack);

    void unmarshal(Unpack unpack);
}
