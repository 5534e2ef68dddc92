package com.yy.ent.commons.yypclient;

import java.io.IOException;

/**
 * 客户端接口
 * @param <S>客户端请求
 * @param <R>服务器响应
 */
public interface Client<S, R> {
    /**
     * 重新连接
     * 
     * @throws Exception 
     */
    public void reconnect() throws Exception;

    /**
     * 是否已连接
     * 
     * @return 是否处于连接状态
     */
    public boolean isConnected();

    /**
     * 设置超时
     * 
     * @param soTimeout 超时毫秒数
     * @throws Exception 
     */
    public void setTimeout(int soTimeout) throws Exception;

    /**
     * 关闭连接
     * 
     * @throws IOException 
     */
    public void close() throws IOException;

    /**
     * 发送请求
     * 
     * @param req 客户端请求
     * @throws Exception 
     */
    public void send(S req) throws Exception;

    /**
     * 接收响应
     * 
     * @return 服务器端响应
     * @throws Exception 
     */
    public R receive() throws Exception;
}
