package com.brinoro.net.pure.server.util;

/**
 * A server started by PureNetServer. The setters run first, then init(), then start().
 */
public interface PureServer {

    void setLocalHost(String host, int port);

    void setIpTransparent(boolean sockOptIpTransparent);

    void setBacklog(int backlog);

    void setBufferSizes(int sendBufferSize, int receiveBufferSize);

    void setDatagramPacketSize(int datagramPacketSize);

    void setStatistics(int interval, String path);

    void init();

    void start() throws Exception;

    /**
     * Must return even for a server that was never started, and must end the threads that start()
     * made.
     */
    void stop();
}
