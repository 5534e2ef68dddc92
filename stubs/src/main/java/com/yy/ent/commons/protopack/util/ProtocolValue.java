/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.util;

/**
 * The first int of a frame: protocol type in the top 4 bits, frame length in the low 28 bits.
 */
public class ProtocolValue {
    public static int combine(int len, byte protoType) {
        return (protoType << 28) | len;
    }

    /**
     * @return {protocol type, frame length}
     */
    public static int[] parse(int value) {
        return new int[] { value >>> 28, value & 0x0FFFFFFF };
    }
}
