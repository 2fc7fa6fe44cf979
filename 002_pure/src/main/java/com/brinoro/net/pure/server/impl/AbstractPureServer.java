package com.brinoro.net.pure.server.impl;

import com.brinoro.net.ip.IPAddressException;
import com.brinoro.net.pure.protocol.IPProtocol;
import com.brinoro.net.pure.server.util.PureServer;
import com.brinoro.net.pure.server.util.PureServerUtil;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared lifecycle for the stream servers: setters record options, init() builds the bootstrap and
 * pipeline factory, and start() binds every parsed address. Setters must run before init(), and
 * init() before start().
 */
public abstract class AbstractPureServer implements PureServer {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPureServer.class);

    /**
     * Bind adresses
     */
    protected InetSocketAddress[] bindAddresses;

    /**
     * IP_TRANSPARENT option
     */
    protected boolean sockOptIpTransparent;

    /**
     * Send buffer size
     */
    private int sendBufferSize;

    /**
     * Receive buffer size
     */
    private int receiveBufferSize;

    /**
     * Lengths of the connection requests queue
     */
    private int backlog;

    /**
     * Server bootstrap
     */
    private Bootstrap bootstrap;

    /**
     * Executor of the pipelines' execution handler
     */
    private OrderedMemoryAwareThreadPoolExecutor eventExecutor;

    /** Maximum number of active threads in our thread pool. */
    private static final int EXECUTOR_MAX_ACTIVE_THREADS = 32;
    /** Memory limitation per channel. Equals 128 KiB */
    private static final int EXECUTOR_MAX_CHANNEL_MEMORY_SIZE = 128 * 1024;
    /**
     * Memory limitation in total. Equals to the product of
     * max_channel_memory_size and the allowed number of channels in worst case.
     * Equals 4 Mib
     */
    private static final int EXECUTOR_MAX_TOTAL_MEMORY_SIZE = EXECUTOR_MAX_CHANNEL_MEMORY_SIZE * EXECUTOR_MAX_ACTIVE_THREADS;
    /** Idle timeout on threads: 6 seconds */
    private static final int EXECUTOR_MAX_IDLE_TIME = 6000;


	@Override
    public void setLocalHost(String host, int port) {
        // Parse failures are logged and leave bindAddresses null, so a later start() fails on the
        // loop instead of here.
        bindAddresses = getBindAddresses(host, port);
	}

	@Override
    public void setIpTransparent(boolean sockOptIpTransparent) {
	    this.sockOptIpTransparent = sockOptIpTransparent;
	}

	@Override
    public void setBacklog(int backlog) {
	    this.backlog = backlog;
	}

	@Override
    public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
	    this.sendBufferSize = sendBufferSize;
	    this.receiveBufferSize = receiveBufferSize;
	}

    @Override
    public void setDatagramPacketSize(int datagramPacketSize) {
        // Only used for UDP
    }

    @Override
    public void setStatistics(int interval, String path) {
    }

    @Override
	public void init() {
        // Subclasses keep their own typed reference to the bootstrap created here, so this must be
        // the first step of init().
        bootstrap = createBootstrap();

        // Create event handler for the socket server
        eventExecutor =
            new OrderedMemoryAwareThreadPoolExecutor(EXECUTOR_MAX_ACTIVE_THREADS,
                    EXECUTOR_MAX_CHANNEL_MEMORY_SIZE, EXECUTOR_MAX_TOTAL_MEMORY_SIZE,
                    EXECUTOR_MAX_IDLE_TIME, TimeUnit.MILLISECONDS, Executors.defaultThreadFactory());
        // A single executor is shared by every channel. Its ordered variant keeps events of one
        // channel in sequence while channels run in parallel.
        ExecutionHandler executionHandler = new ExecutionHandler(eventExecutor);

        // Set TCP options
        bootstrap.setOption("child.tcpNoDelay", true);
        // Options with the "child." prefix apply to accepted connections. Options without the
        // prefix apply to the listening socket.
        bootstrap.setOption("child.keepAlive", true);

        // Set the backlog
        bootstrap.setOption("backlog", backlog);

        // Set the send buffer size
        if (sendBufferSize > 0)
            bootstrap.setOption("sendBufferSize", sendBufferSize);

        // Set the receive buffer size
        if (receiveBufferSize > 0)
            bootstrap.setOption("receiveBufferSize", receiveBufferSize);


        // The pipeline factory is called for every accepted connection, and each call reuses the
        // same execution handler.
        bootstrap.setPipelineFactory(createPipeLineFactory(executionHandler));
	}

	@Override
	public void start() throws Exception {
        for (InetSocketAddress bindAddress : bindAddresses) {
            bind(bindAddress);
        }

        // The array is logged as a single placeholder argument, so every bind address appears in
        // one message.
        logger.info("{} Server started {}", getProtocol(), bindAddresses);
	}

    @Override
    public void stop() {
        logger.info("Stop {} server", getProtocol());
        // Releases the thread pools behind the channel factory, then the executor built in init().
        bootstrap.releaseExternalResources();
        eventExecutor.shutdown();
    }

    protected abstract Bootstrap createBootstrap();

    protected abstract void bind(InetSocketAddress bindAddress);

    protected abstract IPProtocol getProtocol();

    protected abstract ChannelPipelineFactory createPipeLineFactory(ExecutionHandler executionHandler);


    /**
     * Returns null rather than throwing when the host range cannot be parsed.
     */
    private static InetSocketAddress[] getBindAddresses(String hostRange, int port) {
        try {
            return PureServerUtil.parseAddresses(hostRange, port);
        } catch (IPAddressException ipae) {
            logger.error("Can't parse IP address range: " + hostRange);
            return null;
        }
    }

}
