/*
 * Outgoing JSONP packet that pairs a JSONPProtoHeader with body Marshallables. The parameter type
 * keeps a YYP header from being passed here.
 */
package com.yy.ent.commons.yypclient.adapter;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.yypclient.protocol.JSONPProtoHeader;

/**
 * JSONP客户端请求
 */
public class JSONPClientRequest extends Packet {
    public JSONPClientRequest(JSONPProtoHeader header, Marshallable... contents) {
        super(header, contents);
    }
}
