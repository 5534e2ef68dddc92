/*
 * Protocol header whose uri, result code, message id and ip route travel as a single JSON string.
 * marshal serialises the whole object with fastjson and writes it as a var-string; unmarshal reads
 * that string back and parses it into this same instance. New headers start with resCode 200,
 * msgId 0 and an empty route list.
 */
package com.yy.ent.commons.yypclient.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.yy.ent.commons.protopack.base.Header;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

import java.util.ArrayList;
import java.util.List;

@JSONType
public class JSONPProtoHeader implements Header {
    public String uri;
    public short resCode = 200;
    public int msgId = 0;
    public List<String> ipRoute = new ArrayList<>();

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public List<String> getIpRoute() {
        return ipRoute;
    }

    public void setIpRoute(List<String> ipRoute) {
        this.ipRoute = ipRoute;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public short getResCode() {
        return resCode;
    }

    public void setResCode(short resCode) {
        this.resCode = resCode;
    }

    public JSONPProtoHeader() {
    }

    public JSONPProtoHeader(String uri, short resCode, int msgId, List<String> ipRoute) {
        this.uri = uri;
        this.resCode = resCode;
        this.msgId = msgId;
        this.ipRoute = ipRoute;
    }

    public JSONPProtoHeader(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // ipRoute must be non-null here, because its size() is printed.
        return "json uri=" + uri + ",res_code=" + resCode + ",msgId=" + msgId + ",ip_route_size=" + ipRoute.size();
    }

    public void marshal(Pack pack) {
        String data = JSON.toJSONString(this);
        pack.putVarstr(data);
    }

    public void unmarshal(Unpack unpack) {
        String data = unpack.popVarstr();
        DefaultJSONParser parser = new DefaultJSONParser(data);
        // parseObject fills this object's fields in place rather than creating a new header;
        // handleResovleTask then resolves any references left pending during parsing, and only
        // then is the parser closed.
        parser.parseObject(this);
        parser.handleResovleTask(this);
        parser.close();
    }

    public String uri() {
        return uri;
    }
}
