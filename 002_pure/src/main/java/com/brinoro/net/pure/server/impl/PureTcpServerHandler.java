package com.brinoro.net.pure.server.impl;

import com.brinoro.net.pure.protocol.PureMessage;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers each decoded request with one response on the same channel.
 */
public class PureTcpServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger logger = LoggerFactory.getLogger(PureTcpServerHandler.class);

    /**
     * Runs on the execution handler's thread when one is installed, so slow handling does not
     * block the I/O workers.
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent event) throws Exception {
        // 1. Receive REQUEST message
        PureMessage requestMessage = (PureMessage) event.getMessage();
        logger.debug("Received request message: {}", requestMessage);

        // 2. Handle command
        PureMessage responseMessage = handleRequest(requestMessage);

        // 3. return response to sender
        logger.debug("Send response message: {}", responseMessage);
        Channel ch = event.getChannel();
        // The write is asynchronous. Closing only from the listener ensures the response is
        // flushed before the connection drops.
        ChannelFuture writeFuture = ch.write(responseMessage, event.getRemoteAddress());
        // If the "close connection" (code 14) is received, disconnect the client after sending response
        if(requestMessage.getCode() == 14)
            writeFuture.addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        logger.error("Error event: ", e.getCause());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelClosed(ctx, e);
        logger.debug("Channel Closed: {}", ctx.getChannel().getRemoteAddress());
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelConnected(ctx, e);
        logger.debug("Channel Connected: {}", ctx.getChannel().getRemoteAddress());
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelDisconnected(ctx, e);
        logger.debug("Channel Disconnected: {}", ctx.getChannel().getRemoteAddress());
    }


    /**
     * Request codes: 12 is send, 13 is retrieve, and 14 is close. Any other code gets a response
     * with code 9.
     */
    private PureMessage handleRequest(PureMessage request) {
        PureMessage resp;

        switch (request.getCode()) {
        case 12: // send
            resp = handleSendRequest(request);
            break;
        case 13: // retrieve
            resp = handleRetrRequest(request);
            break;
        case 14: // close
            resp = handleCloseRequest(request);
            break;
        default:
            // Unknown command
            resp = new PureMessage(9);
        }
        return resp;
    }


    PureMessage handleRetrRequest(PureMessage req) {
        // The reply echoes the requested length. For example, a retrieve request with length 1024
        // is answered with code 0 and length 1024.
        return new PureMessage(0, req.getLength());
    }

    PureMessage handleSendRequest(PureMessage req) {
        return new PureMessage(0);
    }

    PureMessage handleCloseRequest(PureMessage req) {
        return new PureMessage(0);
    }

}
