/*
 * Incoming YYP packet built from a header and an Unpack over the frame. The copy constructor
 * reuses the original's header and contents but replaces the reader with response.unpack.copy(),
 * so the copy keeps its own read position.
 */
package com.yy.ent.commons.yypclient.adapter;

import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;
import com.yy.ent.commons.yypclient.protocol.YYProtoPacket;

/**
 * YYP服务器响应：头部立即解出，其余内容由popMarshallable读取
 */
public class ClientResponse extends YYProtoPacket {
    public ClientResponse(YYProtoHeader header, Unpack unpack) {
        super(header, unpack);
    }

    /**
     * 复制响应，读取副本的内容不影响原响应
     */
    public ClientResponse(ClientResponse response) {
        super(response.getHeader(), response.getContents());
        this.unpack = response.unpack.copy();
    }
}
