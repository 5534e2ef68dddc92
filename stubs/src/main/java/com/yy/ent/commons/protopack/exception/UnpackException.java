/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.exception;

public class UnpackException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnpackException(String message) {
        super(message);
    }
}
