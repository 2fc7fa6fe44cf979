/*
 * Runs a UDP server on Netty's connectionless NIO transport, giving each channel a pipeline of
 * idle detection, packet decoding and encoding, an optional execution handler and a
 * PureUdpServerHandler. All of those handlers share one PureUdpChannelHandler, which holds the
 * traffic counters and receive state that a periodic statistics task reads. The setters have to
 * run before init(), because init() reads the packet size and statistics settings. init() also
 * relies on createBootstrap() having already assigned the bootstrap field. stop() shuts down the
 * base server first and then both timers.
 */
package com.brinoro.net.pure.server.impl;

import com.brinoro.net.pure.protocol.IPProtocol;
import com.brinoro.net.pure.server.codec.PureUdpPacketDecoder;
import com.brinoro.net.pure.server.codec.PureUdpPacketEncoder;
import com.brinoro.net.pure.statistics.UdpStatisticsHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.socket.DatagramChannelConfig;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureUdpServer extends AbstractPureServer {
    private final static Logger logger = LoggerFactory.getLogger(PureUdpServer.class);

    /**
     * Reader idle time in seconds for IdleStateHandler; after 10 seconds without inbound data a
     * READER_IDLE event reaches the handler.
     */
    private final static int IDLE_TIMEOUT = 10;

    /**
     * Held in milliseconds; zero, the default, leaves statistics off.
     */
    private int statInterval;
    private String statPath;
    /**
     * Used both as the fixed receive buffer size and as each handler's datagram size, which
     * decides how retrieve splits its reply.
     */
    private int datagramPacketSize;

    private ConnectionlessBootstrap bootstrap;
    private org.jboss.netty.util.Timer idleStateTimer = new HashedWheelTimer();
    /**
     * One instance for the whole server, so every pipeline adds to the same counters and receive
     * state.
     */
    private PureUdpChannelHandler channelHandler = new PureUdpChannelHandler();
    /**
     * A java.util.Timer runs its tasks on a single background thread, and once cancelled it cannot
     * be scheduled again.
     */
    private java.util.Timer statsTimer = new java.util.Timer();

    @Override
    public void setDatagramPacketSize(int datagramPacketSize) {
        this.datagramPacketSize = datagramPacketSize;
    }

    @Override
    public void setStatistics(int interval, String path) {
        // Converts seconds to milliseconds, for example 5 becomes 5000.
        this.statInterval = interval * 1000; // ms
        this.statPath = path;
    }

    @Override
    public void init() {
        super.init();
        // With a fixed predictor every read gets a buffer of exactly datagramPacketSize bytes, so
        // NIO datagram receive drops the bytes of any longer datagram.
        bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(datagramPacketSize));
        // Both a positive interval and a path are needed; if either is missing no statistics task
        // is scheduled.
        if( statInterval > 0 && statPath!=null ) {
            initStatistics();
        }
    }

    @Override
    protected Bootstrap createBootstrap() {
        // A cached thread pool supplies the NIO worker threads.
        bootstrap = new PureConnectionlessBootstrap(new NioDatagramChannelFactory(Executors.newCachedThreadPool()), sockOptIpTransparent);
        bootstrap.setOption("child.broadcast", false);

        return bootstrap;
    }

    @Override
    protected ChannelPipelineFactory createPipeLineFactory(ExecutionHandler executionHandler) {
        return new PureUdpPipelineFactory(executionHandler);
    }

    @Override
    protected void bind(InetSocketAddress bindAddress) {
        // Logs the buffer sizes the socket actually got after binding, which can differ from the
        // requested ones.
        Channel ch = bootstrap.bind(bindAddress);
        logger.debug("UDP Server bound to: {}", ch.getLocalAddress());
        DatagramChannelConfig config = (DatagramChannelConfig)ch.getConfig();
        logger.info("UDP Receive Buffer Size: " + config.getReceiveBufferSize());
        logger.info("UDP Send Buffer Size: " + config.getSendBufferSize());
    }

    @Override
    public IPProtocol getProtocol() {
        return IPProtocol.UDP;
    }

    @Override
    public void stop() {
        super.stop();
        statsTimer.cancel();
        idleStateTimer.stop();
    }
    
    /**
     * Builds a fresh pipeline for each channel, in this order. The idle handler comes first so it
     * sees all inbound traffic, and the decoder sits ahead of the handler so the handler receives
     * PureUdpPacket objects. When the executor is present, the handler runs on its threads instead
     * of the I/O threads.
     */
    class PureUdpPipelineFactory implements ChannelPipelineFactory {
        private ExecutionHandler executionHandler;
        
        PureUdpPipelineFactory(ExecutionHandler executionHandler) {
            this.executionHandler = executionHandler;
        }
        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();

            pipeline.addLast("timeout", new IdleStateHandler(idleStateTimer, IDLE_TIMEOUT, 0, 0)); 
            pipeline.addLast("decoder", new PureUdpPacketDecoder());
            pipeline.addLast("encoder", new PureUdpPacketEncoder());
            if( executionHandler!=null ) {
                pipeline.addLast("executor", executionHandler);
            }
            // Every pipeline gets its own server handler, but each one wraps the shared
            // channelHandler.
            PureUdpServerHandler handler = new PureUdpServerHandler(channelHandler);
            handler.setDatagramPacketSize(datagramPacketSize);
            pipeline.addLast("handler", handler);

            return pipeline;        
        }
    }

    /**
     * If the statistics file cannot be set up, the failure is logged and no timer task is
     * scheduled. Otherwise the first print happens after 500 ms and then repeats every
     * statInterval ms.
     */
    private void initStatistics() {
        try {
            UdpStatisticsHandler.getInstance().initFilePath(statPath);
        } catch (IOException ioe) {
            logger.error("Can not initiate statistics writer", ioe);
            return;
        }

        logger.info("Logging statistics to file: {}, interval: {} ms", statPath, statInterval);
        
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                printStatistics(); 
            }
        }, 500, statInterval);
    }
    
    /**
     * Runs on the timer thread while the I/O threads keep updating the counters. gc(false) runs
     * before the counters are copied into the statistics writer.
     */
    private void printStatistics() {
        logger.debug("Print statistics...");
        channelHandler.gc(false);
        UdpStatisticsHandler.getInstance().set(
            channelHandler.getReceivedBytes(),
            channelHandler.getSentBytes(), 
            channelHandler.getReceivedPackages(),
            channelHandler.getSentPackages(),
            channelHandler.getMissingPackages(),
            channelHandler.getOutOfOrderPackages());
        UdpStatisticsHandler.getInstance().print();
    }
}
