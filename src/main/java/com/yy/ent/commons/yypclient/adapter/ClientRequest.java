/*
 * Outgoing YYP packet that pairs a YYProtoHeader with any number of body Marshallables, all handed
 * unchanged to YYProtoPacket's constructor.
 */
package com.yy.ent.commons.yypclient.adapter;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;
import com.yy.ent.commons.yypclient.protocol.YYProtoPacket;

/**
 * YYP客户端请求
 */
public class ClientRequest extends YYProtoPacket {
    public ClientRequest(YYProtoHeader header, Marshallable... contents) {
        super(header, contents);
    }
}
