package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.protopack.util.ProtocolValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * byte数据Buffer列表
 */
public class ByteBufQueue {
	
    private ByteBuffer curBuf;
    private LinkedBlockingQueue<ByteBuffer> bufQueue;
    private static final int QUEUE_SIZE = 10000;
    
    public ByteBufQueue() {
        bufQueue = new LinkedBlockingQueue<ByteBuffer>(QUEUE_SIZE);
    }
    
    public ByteBufQueue(int size) {
        bufQueue = new LinkedBlockingQueue<ByteBuffer>(size);
    }
    
    /**
     * 在队列尾部添加数据包
     * 
     * @param bytes 数据字节数组
     * @param offset 数据偏移量
     * @param length 数据长度
     */
    public void add(byte[] bytes, int offset, int length)  {
        final ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
        add(buf);
    }
    
    /**
     * 在队列尾部添加数据包
     * 
     * @param data 数据包
     */
    public void add(ByteBuffer data) {
        add(data, (byte) 0);
    }
    
    /**
     * 在队列尾部添加数据包
     * 
     * @param data 数据包
     * @param protoType 协议类型
     */
    public void add(ByteBuffer data, byte protoType) {
        // Each queued buffer is stored already framed: a little-endian first int combining the
        // protocol type with the length that counts the 4 header bytes, followed by the data.
        final ByteBuffer out = ByteBuffer.allocate(data.limit() - data.position() + 4);
        out.order(ByteOrder.LITTLE_ENDIAN);
        
        int len = data.limit() - data.position() + 4;
        out.putInt(ProtocolValue.combine(len, protoType));
        out.put(data);
        // add throws IllegalStateException once the queue holds its capacity, 10000 by default.
        bufQueue.add(out);
    }
    
    /**
     * 取得当前缓冲区
     * 
     * @return ByteBuffer 当前缓冲区
     */
    public ByteBuffer getCurBuf() {
        // The head buffer stays current until removeCur is called, so repeated calls return the
        // same partly consumed buffer.
        if (curBuf == null) {
            // Returns null when the queue is empty.
            curBuf = bufQueue.poll();
        }
        return curBuf;
    }
    
    /**
     * 取下一个缓冲区
     */
    public void removeCur() {
        if (curBuf != null) {
            curBuf = null;
        }
    }
    
    /**
     * 获取未读包数
     * 
     * @return 未读包数
     */
    public int size() {
        return bufQueue.size();
    }

}
