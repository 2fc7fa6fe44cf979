/*
 * Binds each Pure bootstrap on an ephemeral loopback port twice, once asking for IP_TRANSPARENT
 * and once not, and checks that only the bind without it succeeds. assertBind gives the bootstrap
 * an empty pipeline, closes the bound channel at once, and releases the factory's resources in
 * every case, so no thread pools outlive a run.
 */
package com.brinoro.net.pure.server.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.Test;

/**
 * IP_TRANSPARENT can not be set here (no native library loaded): a bootstrap asked for it
 * must fail its bind, and one not asked binds.
 */
public class PureBootstrapTest {

    /**
     * Port 0 lets the system pick a free port, so repeated binds in one run do not clash.
     */
    private static final InetSocketAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 0);

    private static void assertBind(Bootstrap bootstrap, boolean binds) {
        // An empty pipeline is enough here: the handler that sets IP_TRANSPARENT is added by the
        // bootstrap itself, as the parent handler or as the first handler of the pipeline.
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public org.jboss.netty.channel.ChannelPipeline getPipeline() {
                return Channels.pipeline();
            }
        });
        try {
            if (bootstrap instanceof ServerBootstrap) {
                ((ServerBootstrap) bootstrap).bind(LOOPBACK).close().awaitUninterruptibly();
            } else {
                ((ConnectionlessBootstrap) bootstrap).bind(LOOPBACK).close().awaitUninterruptibly();
            }
            // Reached only when bind returned, so it fails the test if IP_TRANSPARENT was asked
            // for and the bind still succeeded.
            assertTrue("bound although IP_TRANSPARENT failed", binds);
        } catch (ChannelException e) {
            if (binds) {
                throw e;
            }
        } finally {
            // Each loop run creates new executors, so they are released every time, including
            // after a failed bind.
            bootstrap.releaseExternalResources();
        }
    }

    @Test
    public void serverBootstrapFailsBindWhenIpTransparentFails() {
        for (boolean ipTransparent : new boolean[] { true, false }) {
            assertBind(new PureServerBootstrap(new NioServerSocketChannelFactory(
                    Executors.newCachedThreadPool(), Executors.newCachedThreadPool()), ipTransparent),
                    !ipTransparent);
        }
    }

    @Test
    public void connectionlessBootstrapFailsBindWhenIpTransparentFails() {
        for (boolean ipTransparent : new boolean[] { true, false }) {
            assertBind(new PureConnectionlessBootstrap(new NioDatagramChannelFactory(
                    Executors.newCachedThreadPool()), ipTransparent), !ipTransparent);
        }
    }
}
