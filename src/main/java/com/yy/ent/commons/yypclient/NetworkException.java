/*
 * IOException subtype for network failures that keeps the underlying cause, which tests inspect by
 * type.
 */
package com.yy.ent.commons.yypclient;

import java.io.IOException;

/**
 * 网络异常，抛出前连接已重建
 */
public class NetworkException extends IOException {
	private static final long serialVersionUID = 1L;

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
