package com.brinoro.net.pure.client;

/**
 * Socket options of a connection: read timeout in ms, and buffer sizes (0 or less keeps the
 * system's size).
 */
public class PureNetClientSocketOptions {

    /**
     * Read timeout in ms. The int default is 0 until a setter is called.
     */
    private int timeout;
    /**
     * Both buffer sizes default to 0, which keeps the system's size.
     */
    private int sendBufferSize;
    private int receiveBufferSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }
}
