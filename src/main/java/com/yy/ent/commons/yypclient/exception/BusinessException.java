/*
 * Checked exception for a business error the server reported after a request; it carries the
 * numeric result code, and sometimes a uri, and puts the code into the message.
 */
package com.yy.ent.commons.yypclient.exception;

/**
 * 客户端请求后，服务器返回的业务异常信息
 *
 */
public class BusinessException extends Exception{

	private static final long serialVersionUID = -7982480477891636368L;
	public int uri;
    public int resultCode;

    /**
     * Only this constructor sets uri, and it passes no message, so getMessage() returns null.
     */
    public BusinessException(int uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
    public BusinessException(String msg,int resultCode) {
    	super(msg+" result :" + resultCode);
        this.resultCode = resultCode;
    }
    public BusinessException(int resultCode) {
    	super(" result :" + resultCode);
    	this.resultCode = resultCode;
    }
}
