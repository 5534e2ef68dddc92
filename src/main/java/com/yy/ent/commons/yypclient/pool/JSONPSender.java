/*
 * Contract for sending Packet requests one-way, or waiting for the reply with an optional timeout.
 */
package com.yy.ent.commons.yypclient.pool;

import com.yy.ent.commons.protopack.base.Packet;

/**
 * 请求发送接口
 * @see JSONPClientPool
 *
 */
public interface JSONPSender<S extends Packet, R extends Packet> {
	public void sendOnly(S req) throws Exception;
	public R sendAndWait(S req) throws Exception;
	public R sendAndWait(S req, int timeOut) throws Exception;
}
