/*
 * Incoming JSONP packet. The header and the reader go to Packet, and body fields are read later
 * through popMarshallable. The copy constructor keeps the header and contents but swaps in a
 * copied reader, so two holders can each decode the body.
 */
package com.yy.ent.commons.yypclient.adapter;

import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.yypclient.protocol.JSONPProtoHeader;

/**
 * JSONP服务器响应：头部立即解出，其余内容由popMarshallable读取
 */
public class JSONPClientResponse extends Packet {
    public JSONPClientResponse(JSONPProtoHeader header, Unpack unpack) {
        super(header, unpack);
    }

    /**
     * 复制响应，读取副本的内容不影响原响应
     */
    public JSONPClientResponse(JSONPClientResponse response) {
        super(response.getHeader(), response.getContents());
        this.unpack = response.unpack.copy();
    }
}
