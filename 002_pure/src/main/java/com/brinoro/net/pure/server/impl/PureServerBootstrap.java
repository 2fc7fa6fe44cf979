package com.brinoro.net.pure.server.impl;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;

/**
 * A ServerBootstrap that sets IP_TRANSPARENT on the server socket before it is bound, when
 * asked to: the parent handler sees channelOpen before the bind.
 */
public class PureServerBootstrap extends ServerBootstrap {

    public PureServerBootstrap(ChannelFactory channelFactory, boolean ipTransparent) {
        super(channelFactory);
        // Only the server channel gets it. Without the option, no parent handler is set.
        if (ipTransparent) {
            setParentHandler(new IpTransparentHandler());
        }
    }
}
