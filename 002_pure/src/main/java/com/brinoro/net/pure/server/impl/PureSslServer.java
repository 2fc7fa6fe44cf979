/*
 * Provides the SSL variant of the server whose lifecycle AbstractPureServer drives: init() calls
 * createBootstrap() and then createPipeLineFactory(), and start() calls bind() once per configured
 * address. Each accepted connection gets a pipeline that decrypts with a server-mode SSLEngine
 * before frame decoding, then passes messages through the shared execution handler to a
 * PureTcpServerHandler. The bootstrap field is set only in createBootstrap(), so bind() must not
 * run before init().
 */
package com.brinoro.net.pure.server.impl;

import com.brinoro.net.pure.protocol.IPProtocol;
import com.brinoro.net.pure.server.codec.PureTcpMessageDecoder;
import com.brinoro.net.pure.server.codec.PureTcpMessageEncoder;
import com.brinoro.net.pure.ssl.SslContextFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureSslServer extends AbstractPureServer {

    private static final Logger logger = LoggerFactory.getLogger(PureSslServer.class);

    /**
     * Server bootstrap
     */
    private ServerBootstrap bootstrap;


	@Override
    protected Bootstrap createBootstrap() {
	    // Both the boss and worker pools are cached pools. Unlike PureTcpServer, this uses a plain
	    // ServerBootstrap, so the sockOptIpTransparent setting is not passed on here.
	    bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()));
	    return bootstrap;
	}

    @Override
    protected ChannelPipelineFactory createPipeLineFactory(ExecutionHandler executionHandler) {
        return new PureTcpSslPipelineFactory(executionHandler);
    }

    @Override
    protected void bind(InetSocketAddress bindAddress) {
        // Netty's ServerBootstrap.bind waits until the address is bound and throws a
        // ChannelException on failure, which then propagates out of start().
        Channel ch = bootstrap.bind(bindAddress);
        logger.debug("SSL Server bound to: {}", ch.getLocalAddress());
    }

    @Override
    public IPProtocol getProtocol() {
        return IPProtocol.SSL;
    }


    /**
     * This is an inner class so that getPipeline() can call the outer createSSLEngine(). Netty
     * calls getPipeline() for each accepted connection, so every channel gets its own SslHandler,
     * decoder, encoder and server handler, while the one execution handler is shared by all of
     * them.
     */
    class PureTcpSslPipelineFactory implements ChannelPipelineFactory {

        private ExecutionHandler executionHandler;

        PureTcpSslPipelineFactory(ExecutionHandler executionHandler) {
            this.executionHandler = executionHandler;
        }

        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();

            // SSL handler must be the first handler in the pipeline
            pipeline.addLast("ssl", new SslHandler(createSSLEngine()));
            // Add decoder/encoder
            pipeline.addLast("decoder", new PureTcpMessageDecoder());
            // Writes travel downstream through these handlers in reverse order, so a response is
            // encoded first and then encrypted by the ssl handler.
            pipeline.addLast("encoder", new PureTcpMessageEncoder());
            // Execute all in separate threads pool
            if(executionHandler != null)
                pipeline.addLast("executor", executionHandler);
            // Add handler
            pipeline.addLast("handler", new PureTcpServerHandler());

            return pipeline;
        }
    }

    /**
     * A new engine is taken from the shared server context for every connection, because an
     * SSLEngine holds the state of a single session.
     */
    private SSLEngine createSSLEngine() {
        SSLEngine engine = SslContextFactory.getServerContext().createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }
}
