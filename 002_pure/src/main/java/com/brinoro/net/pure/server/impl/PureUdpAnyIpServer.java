package com.brinoro.net.pure.server.impl;

import com.brinoro.net.ip.IPAddressException;
import com.brinoro.net.pure.server.util.PureServer;
import com.brinoro.net.pure.server.util.PureServerUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UDP server that stores every setting but opens no sockets. start() only iterates the addresses
 * and logs.
 */
public class PureUdpAnyIpServer implements PureServer {

    /**
     * Log output appears under the AbstractPureServer logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractPureServer.class);

    /**
     * Bind adresses
     */
    private InetSocketAddress[] bindAddresses;

    /**
     * IP_TRANSPARENT option
     */
    private boolean sockOptIpTransparent;

    /**
     * Lengths of the connection requests queue
     */
    private int backlog;

    /**
     * Send buffer size
     */
    private int sendBufferSize;

    /**
     * Receive buffer size
     */
    private int receiveBufferSize;

    /**
     * Datagram packet size
     */
    private int datagramPacketSize;


    /**
     * Sets the IP address for incoming connections
     */
    @Override
    public void setLocalHost(String host, int port) {
        // Set to null when the range cannot be parsed. start() then throws when it iterates the
        // addresses.
        bindAddresses = getBindAddresses(host, port);
    }

    /**
     * Use the IP_TRANSPARENT option socket option for this socket
     */
    @Override
    public void setIpTransparent(boolean sockOptIpTransparent) {
        this.sockOptIpTransparent = sockOptIpTransparent;
    }

    /**
     * Sets the backlog for the connections queue.
     */
    @Override
    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    /**
     * Sets the send and receive buffer sizes for the sockets that are created
     * by the server.
     */
    @Override
    public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    /**
     * Sets the UDP datagram packet size.
     */
    @Override
    public void setDatagramPacketSize(int datagramPacketSize) {
        this.datagramPacketSize = datagramPacketSize;
    }

    @Override
    public void setStatistics(int interval, String path) {
    }

    @Override
    public void init() {
    }


    /**
     * Start creating sockets and binding
     */
    @Override
    public void start() throws Exception {
        for (InetSocketAddress bindAddress : bindAddresses) {
            bind(bindAddress);
        }
        logger.info("UDP Server started");
    }

    @Override
    public void stop() {
    }

    private void bind(InetSocketAddress bindAddress) {
        //TODO
    }

    private static InetSocketAddress[] getBindAddresses(String hostRange, int port) {
        try {
            return PureServerUtil.parseAddresses(hostRange, port);
        } catch (IPAddressException ipae) {
            logger.error("Can't parse IP address range: " + hostRange);
            return null;
        }
    }

}
