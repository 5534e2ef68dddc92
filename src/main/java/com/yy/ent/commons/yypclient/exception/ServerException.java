/*
 * Unchecked exception that records the ip, port and url of the server involved, with an optional
 * message and cause; toString prints all three followed by the message.
 */
package com.yy.ent.commons.yypclient.exception;

public class ServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;
	public String ip;
    public int port;
    public String url;
    /**
     * Sets neither message nor cause, so toString ends with "msg : null".
     */
    public ServerException(String ip, int port,
			   String url) {
        this.ip = ip;
        this.port = port;
        this.url = url;
    }
	public ServerException(String message,String ip, int port,
			String url, Throwable cause) {
		super(message, cause);
        this.ip = ip;
        this.port = port;
        this.url = url;
	}
	public ServerException(String message,String ip, int port,
			String url) {
		super(message);
        this.ip = ip;
        this.port = port;
        this.url = url;
	}
	public ServerException(String ip, int port,
			String url, Throwable cause) {
		// With super(cause), getMessage() returns the cause's toString(), or null when the cause
		// is null.
		super(cause);
        this.ip = ip;
        this.port = port;
        this.url = url;	
        }

    @Override
    public String toString() {
    	return "ip : "+ip+" port : "+port+" url : "+url + " msg : "+this.getMessage();
    }
}
