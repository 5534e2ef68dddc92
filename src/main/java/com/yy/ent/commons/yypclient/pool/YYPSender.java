/*
 * Contract for sending ClientRequest subtypes one-way, or waiting for a matching ClientResponse
 * subtype with an optional timeout.
 */
package com.yy.ent.commons.yypclient.pool;

import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;

/**
 * 请求发送接口
 * @see YYPClientPool
 *
 */
public interface YYPSender<S extends ClientRequest, R extends ClientResponse> {
	public void sendOnly(S req) throws Exception;
	public R sendAndWait(S req) throws Exception;
	public R sendAndWait(S req, int timeOut) throws Exception;
}
