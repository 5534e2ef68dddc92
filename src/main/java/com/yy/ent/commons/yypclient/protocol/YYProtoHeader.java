/*
 * YYP header made of an int uri followed by a short result code. marshal writes the two fields in
 * the same order that unmarshal reads them. resCode is 200 unless the three-argument constructor
 * sets it.
 */
package com.yy.ent.commons.yypclient.protocol;

import com.yy.ent.commons.protopack.base.Header;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

/**
 * YYP header: uri then resCode.
 */
public class YYProtoHeader implements Header {
    public int uri;
    public short resCode = 200;

    public YYProtoHeader() {
    }

    public YYProtoHeader(int uri) {
        this.uri = uri;
    }

    public YYProtoHeader(int uri, short resCode) {
        this.uri = uri;
        this.resCode = resCode;
    }

    public void marshal(Pack pack) {
        pack.putInt(uri);
        pack.putShort(resCode);
    }

    public void unmarshal(Unpack unpack) {
        uri = unpack.popInt();
        // This must stay second, matching marshal; swapping the order would misread every header.
        resCode = unpack.popShort();
    }

    @Override
    public String toString() {
        return "uri=" + uri + ",res_code=" + resCode;
    }
}
