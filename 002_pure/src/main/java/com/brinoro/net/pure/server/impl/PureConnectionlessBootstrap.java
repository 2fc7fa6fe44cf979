package com.brinoro.net.pure.server.impl;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * A ConnectionlessBootstrap that sets IP_TRANSPARENT on the channel's socket before it is bound,
 * when asked to: the first handler of each pipeline sees channelOpen before the bind.
 */
public class PureConnectionlessBootstrap extends ConnectionlessBootstrap {

    private final boolean ipTransparent;

    public PureConnectionlessBootstrap(ChannelFactory channelFactory, boolean ipTransparent) {
        super(channelFactory);
        this.ipTransparent = ipTransparent;
    }

    @Override
    public ChannelPipelineFactory getPipelineFactory() {
        // Every pipeline is made through the factory returned here, so wrapping it covers each
        // channel.
        final ChannelPipelineFactory pipelineFactory = super.getPipelineFactory();
        if (!ipTransparent) {
            // Without the option, the caller's factory is returned unchanged.
            return pipelineFactory;
        }
        return new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = pipelineFactory.getPipeline();
                // Placed first, ahead of the user's handlers, so it sees channelOpen and
                // bindRequested before them. Each pipeline gets a new handler, which keeps each
                // channel's failure separate.
                pipeline.addFirst("ipTransparent", new IpTransparentHandler());
                return pipeline;
            }
        };
    }
}
