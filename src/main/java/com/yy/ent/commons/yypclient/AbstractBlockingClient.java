/*
 * Adapts the byte-level framing of BlockingClient to typed requests and responses. send marshals a
 * request into a Pack and passes it to sendPacket. receive reads one framed packet and leaves it
 * to the subclass, through createClientResponse, to turn that packet into a response. sendAndWait
 * runs the two back to back, and the timed variant changes the shared soTimeout field only for the
 * length of the call.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;

/**
 * 阻塞模式客户端
 *
 * @param <S> 客户端请求
 * @param <R> 服务器响应
 */
public abstract class AbstractBlockingClient<S extends Packet, R extends Packet> extends BlockingClient<S, R> {
    public AbstractBlockingClient(String ip, int port) {
        super(ip, port);
    }

    public AbstractBlockingClient(String ip, int port, boolean isTransient) {
        super(ip, port, isTransient);
    }

    /**
     * 发送请求
     * 
     * @see com.yy.ent.commons.yypclient.Client#send(com.yy.ent.commons.protopack.base.Packet)
     */
	@Override
    public void send(S req) throws Exception {
        Pack pack = new Pack();
        // marshal writes only the request body; sendPacket adds the length header in front of it.
        req.marshal(pack);
        sendPacket(pack);
    }

    /**
     * 接收响应
     * 
     * @see com.yy.ent.commons.yypclient.Client#receive()
     */
	@Override
    public R receive() throws Exception {
        Unpack up = receivePacket();
        // The Unpack already carries the protocol type from the header as its attachment, so a
        // subclass can read it here.
        return createClientResponse(up);
    }

    /**
     * 创建服务器响应
     * 
     * @param up 解包对象
     * @return 创建的服务器响应
     */
    protected abstract R createClientResponse(Unpack up);

    /**
     * 发送请求并同步返回
     * 
     * @param req 客户端请求
     * @return 服务器响应
     * @throws Exception
     */
    public R sendAndWait(S req) throws Exception {
        try {
            // The response is read on the same socket right after the request is written, so it
            // must be the next packet the server sends.
            send(req);
            return receive();
        } finally {
            // A transient client closes even when send or receive throws; the next send sees
            // isConnected false and reconnects.
            if(isTransient) {
                close();
            }
        }
    }

    /**
     * 发送请求并同步阻塞一段时间返回
     * 
     * @param req 客户端请求
     * @param timeout 超时时间
     * @return 服务器响应
     * @throws Exception
     */
    public R sendAndWait(S req, int timeout) throws Exception {
        // The current value is saved first so it can be put back after the call.
        int tempTimeout = soTimeout;
        try {
            setTimeout(timeout);
            return sendAndWait(req);
        } finally {
            if (tempTimeout == 0 && soTimeout != 0) {
                // setTimeout忽略0，需直接恢复为永不超时
                soTimeout = 0;
                // When there is no live socket only the field is reset; reconnect applies it to
                // the next socket.
                if (isConnected()) {
                    socket.setSoTimeout(0);
                }
            } else {
                // If timeout was not positive, setTimeout ignored it, so soTimeout still equals
                // tempTimeout and this call returns at once.
                setTimeout(tempTimeout);
            }
        }
    }
}
