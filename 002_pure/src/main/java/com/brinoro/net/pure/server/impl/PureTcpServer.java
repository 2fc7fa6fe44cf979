/*
 * Provides the plain TCP variant of the server driven by AbstractPureServer's init(), start() and
 * stop(). createBootstrap() builds a PureServerBootstrap that carries the sockOptIpTransparent
 * flag, so setIpTransparent() has to be called before init() for the flag to take effect. Each
 * accepted connection gets a pipeline that decodes frames, hands the messages through the shared
 * execution handler and lets PureTcpServerHandler answer them, with no encryption layer.
 */
package com.brinoro.net.pure.server.impl;

import com.brinoro.net.pure.protocol.IPProtocol;
import com.brinoro.net.pure.server.codec.PureTcpMessageDecoder;
import com.brinoro.net.pure.server.codec.PureTcpMessageEncoder;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.DefaultServerSocketChannelConfig;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureTcpServer extends AbstractPureServer {

    private static final Logger logger = LoggerFactory.getLogger(PureTcpServer.class);

    /**
     * Server bootstrap
     */
    private ServerBootstrap bootstrap;


	/**
	 * Boss threads come from a fixed pool of 100. Workers come from a
	 * MemoryAwareThreadPoolExecutor configured with 1000 core threads, a 2048-byte limit per
	 * channel, a 25096-byte total limit and a 2-second keep-alive.
	 */
	@Override
    protected Bootstrap createBootstrap() {
        // Create socket server
        ChannelFactory cf = new NioServerSocketChannelFactory(
                Executors.newFixedThreadPool( 100 ),
                    new MemoryAwareThreadPoolExecutor(1000, 2048, 25096, 2, TimeUnit.SECONDS));
        // The flag is read at this point, so a later setIpTransparent() call does not affect a
        // bootstrap that has already been built.
        bootstrap = new PureServerBootstrap(cf, sockOptIpTransparent);
        return bootstrap;
	}

    @Override
    protected ChannelPipelineFactory createPipeLineFactory(ExecutionHandler executionHandler) {
        return new PureTcpPipelineFactory(executionHandler);
    }

    @Override
    protected void bind(InetSocketAddress bindAddress) {
        Channel ch = bootstrap.bind(bindAddress);
        logger.debug("TCP Server bound to: {}", ch.getLocalAddress());

        // The cast assumes that the NIO server channel's config is a
        // DefaultServerSocketChannelConfig. The logged value is the size the OS actually applied,
        // which can differ from the configured receiveBufferSize.
        DefaultServerSocketChannelConfig config = (DefaultServerSocketChannelConfig)ch.getConfig();
        logger.info("TCP Receive Buffer Size: " + config.getReceiveBufferSize());
    }

    @Override
    public IPProtocol getProtocol() {
        return IPProtocol.TCP;
    }


    /**
     * This factory matches the SSL one without the ssl handler, so decoding works directly on the
     * raw socket bytes.
     */
    class PureTcpPipelineFactory implements ChannelPipelineFactory {

        private ExecutionHandler executionHandler;

        PureTcpPipelineFactory(ExecutionHandler executionHandler) {
            this.executionHandler = executionHandler;
        }

        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();

            pipeline.addLast("decoder", new PureTcpMessageDecoder());
            pipeline.addLast("encoder", new PureTcpMessageEncoder());
            // Execute all in separate threads pool
            if(executionHandler != null)
                pipeline.addLast("executor", executionHandler);
            pipeline.addLast("handler", new PureTcpServerHandler());
            return pipeline;
        }
    }

}
