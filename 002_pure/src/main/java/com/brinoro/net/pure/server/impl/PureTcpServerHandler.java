/*
 * Answers each decoded PureMessage on a connection with exactly one response message.
 * messageReceived chooses a reply by request code, writes it back to the client, and closes the
 * connection after the reply to a CLOSE request has been written. The other overrides only log
 * lifecycle events and errors. The handler keeps no state, so both the TCP and the SSL pipelines
 * create one instance per channel.
 */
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

public class PureTcpServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger logger = LoggerFactory.getLogger(PureTcpServerHandler.class);

    /**
     * The cast requires the decoder earlier in the pipeline to emit PureMessage objects. Any other
     * object throws a ClassCastException, which Netty reports to exceptionCaught.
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
        // The write returns at once. Attaching the close to the future makes the disconnect wait
        // until the response has been written, so a client that sends CLOSE still receives its
        // OK_RESPONSE.
        ChannelFuture writeFuture = ch.write(responseMessage, event.getRemoteAddress());
        // If the "close connection" request is received, disconnect the client after sending response
        if(requestMessage.getCode() == PureMessage.CLOSE)
            writeFuture.addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // This only logs the error. The channel is not closed here, so a connection that fails
        // stays open unless Netty closes it.
        logger.error("Error event: ", e.getCause());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Calling super passes the event on to the next upstream handler, although this handler is
        // the last one in both pipelines shown.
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
     * Request codes: SEND, RETRIEVE and CLOSE. Any other code gets an ERROR_RESPONSE.
     */
    private PureMessage handleRequest(PureMessage request) {
        PureMessage resp;

        // Every code produces some response. An unknown code is answered with ERROR_RESPONSE, and
        // because only CLOSE triggers the disconnect, the connection stays open in that case.
        switch (request.getCode()) {
        case PureMessage.SEND:
            resp = handleSendRequest(request);
            break;
        case PureMessage.RETRIEVE:
            resp = handleRetrRequest(request);
            break;
        case PureMessage.CLOSE:
            resp = handleCloseRequest(request);
            break;
        default:
            // Unknown command
            resp = new PureMessage(PureMessage.ERROR_RESPONSE);
        }
        return resp;
    }


    PureMessage handleRetrRequest(PureMessage req) {
        // The reply echoes the requested length. For example, a retrieve request with length 1024
        // is answered with OK_RESPONSE and length 1024.
        return new PureMessage(PureMessage.OK_RESPONSE, req.getLength());
    }

    PureMessage handleSendRequest(PureMessage req) {
        // SEND is answered with a bare OK_RESPONSE, and the request's content is not examined.
        return new PureMessage(PureMessage.OK_RESPONSE);
    }

    PureMessage handleCloseRequest(PureMessage req) {
        // The disconnect for CLOSE is not done here. messageReceived does it after this reply has
        // been written.
        return new PureMessage(PureMessage.OK_RESPONSE);
    }

}
