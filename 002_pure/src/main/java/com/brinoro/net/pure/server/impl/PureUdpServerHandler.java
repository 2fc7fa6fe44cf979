/*
 * Handles decoded UDP packets for the server. Each received packet and its size are counted in the
 * shared PureUdpChannelHandler, and the packet is then dispatched by its type. A CTRL packet
 * carries a text request line, which is parsed into a PureMessage and routed to SEND, RETRIEVE or
 * CLOSE handling. Each of these is answered with an ACK that reuses the request's message id, and
 * any other code gets an error ACK. DATA_NOACK packets go to the channel handler for receive
 * tracking, ACK and DATA are only logged, and a reader idle event triggers gc(true). Every packet
 * sent updates the sent counters.
 */
package com.brinoro.net.pure.server.impl;

import com.brinoro.net.pure.protocol.PureMessage;
import com.brinoro.net.pure.protocol.PureProtocolUtil;
import com.brinoro.net.pure.protocol.udp.PureUdpPacket;

import java.net.ProtocolException;
import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureUdpServerHandler extends IdleStateAwareChannelUpstreamHandler {
    private static final Logger logger = LoggerFactory.getLogger(PureUdpServerHandler.class);

    private PureUdpChannelHandler channelHandler;
    /**
     * Determines how many payload bytes fit in each data packet that retrieve sends.
     */
    private int datagramPacketSize = 1472; // Ethernet MTU minus IP and UDP headers

    public PureUdpServerHandler(PureUdpChannelHandler channelHandler) {
        this.channelHandler = channelHandler;
    }

    public void setDatagramPacketSize(int datagramPacketSize) {
        // Zero or negative values are ignored, so the 1472 default stays.
        if(datagramPacketSize > 0)
            this.datagramPacketSize = datagramPacketSize;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent event) throws Exception {
        // The cast depends on the decoder placed ahead of this handler in the pipeline.
        PureUdpPacket receivedPacket = (PureUdpPacket)event.getMessage();

        logger.debug("Received packet: {}", receivedPacket);

        handlePacket(event.getChannel(), event.getRemoteAddress(), receivedPacket);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // The error is only logged; the channel is neither closed nor answered.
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

    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
        super.channelIdle(ctx, e);

        // Only reader idle is acted on; the server pipeline disables writer and all-idle
        // detection.
        if(e.getState() == IdleState.READER_IDLE) {
            logger.debug("Read timeout.");
            channelHandler.gc(true);
        }
    }

    private void handlePacket(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet) {
        // Counting happens before dispatch, so malformed CTRL packets and unsupported types still
        // add to the received totals.
        channelHandler.incrementReceivedBytes(packet.getSize());
        channelHandler.incrementReceivedPackages();

        switch (packet.getType()) {
        case CTRL:
            handleControlPacket(ch, remoteAddress, packet);
            break;
        case ACK:
        case DATA:
            logger.error("Packet {} NYI", packet.getType());
            break;
        case DATA_NOACK:
            handleDataNoackPacket(remoteAddress, packet);
            break;
        // Any other type is counted but otherwise ignored.
        default:
            break;
        }
    }

    private void handleControlPacket(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet) {
        String line = new String(packet.getPayload(), PureProtocolUtil.PURE_CHARSET);

        PureMessage request = null;
        try {
            request = PureProtocolUtil.parseMessageRequestLine(line);
        } catch(ProtocolException pe) {
            logger.error("Invalid CTRL package. {}", pe.getMessage());
            // A request line that cannot be parsed gets no ACK at all; the sender only sees
            // silence.
            return;
        }

        switch (request.getCode()) {
        case PureMessage.SEND:
            handleSend(ch, remoteAddress, packet, request);
            return;
        case PureMessage.RETRIEVE:
            handleRetrieve(ch, remoteAddress, packet, request);
            return;
        case PureMessage.CLOSE:
            handleClose(ch, remoteAddress, packet, request);
            return;
        default:
            break;
        }
        // Reached only when the code matched none of the cases above, which all return; the sender
        // gets an error ACK.
        logger.error("{} NYI", request.getCode());
        handleError(ch, remoteAddress, packet, request);
    }

    /**
     * Answers with an OK ACK that holds the byte and packet counts, then sends that many
     * DATA_NOACK packets. The packet count is the ceiling of noOfBytes divided by payloadLength.
     * For example, if payloadLength came to 1000 and 2500 bytes were requested, then
     * (2500+999)/1000 gives 3 packets of 1000, 1000 and 500 bytes. A length of zero or less sends
     * only the ACK, with zero counts.
     */
    private void handleRetrieve(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet, PureMessage request) {
        int noOfBytes = request.getLength();
        int noOfPackets = 0;
        int payloadLength = 0;
        if(noOfBytes > 0) {
            logger.debug("Send buffer size: " + datagramPacketSize);
            payloadLength = datagramPacketSize - PureUdpPacket.PACKET_HEADER_LENGTH;
            noOfPackets = (noOfBytes + payloadLength - 1) / payloadLength;
        }

        // The ACK is written before any data packet so the peer learns the counts first.
        sendOkAck(ch, remoteAddress, packet, noOfBytes, noOfPackets);

        // Data packets take consecutive message ids starting one after the request's id.
        int messageId = packet.getMessageId() + 1;
        int bytesSent = 0;
        for(int i = 0; i < noOfPackets; i++) {
            // All packets except the last carry a full payload; the last carries the remainder,
            // noOfBytes minus what was already sent.
            if(i < noOfPackets-1) {
                doSendDataPacket(ch, remoteAddress, PureUdpPacket.Type.DATA_NOACK, messageId, payloadLength);
                bytesSent += payloadLength;
            }
            else {
                doSendDataPacket(ch, remoteAddress, PureUdpPacket.Type.DATA_NOACK, messageId, noOfBytes - bytesSent);
            }
            ++messageId;
        }
    }

    /**
     * Registers the expected packet count and the starting message id for this sender, so later
     * DATA_NOACK packets can be tracked, then replies OK. The expected byte count is only logged.
     */
    private void handleSend(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet, PureMessage request) {
        int expectedNoOfBytes = request.getLength();
        int expectedNoOfPackages = request.getNoOfPackages();

        logger.debug("Handle send {} {}", expectedNoOfBytes, expectedNoOfPackages);

        channelHandler.startReceive(remoteAddress, expectedNoOfPackages, packet.getMessageId());

        sendAck(ch, remoteAddress, packet, true);
    }

    /**
     * Ends receive tracking for this sender and acknowledges the close with OK.
     */
    private void handleClose(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet, PureMessage request) {
        channelHandler.stopReceived(remoteAddress);

        sendAck(ch, remoteAddress, packet, true);
    }

    private void handleError(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet, PureMessage request) {
        sendAck(ch, remoteAddress, packet, false);
    }

    /**
     * The sender's address is passed along so the packet can be matched to the receive started by
     * its SEND.
     */
    private void handleDataNoackPacket(SocketAddress remoteAddress, PureUdpPacket packet) {
        channelHandler.receivedDataPacket(remoteAddress, packet);
    }

    /**
     * The data packet is built with a length but a null payload. Netty writes complete
     * asynchronously, so the sent counters are updated when the write is issued, not when it
     * finishes.
     */
    private void doSendDataPacket(Channel ch, SocketAddress remoteAddress, PureUdpPacket.Type type, int messageId, int payloadLength) {
        PureUdpPacket data = new PureUdpPacket(type, messageId, payloadLength, null);

        logger.debug("Send: {}", data);

        ch.write(data, remoteAddress);

        channelHandler.incrementSentBytes(data.getSize());
        channelHandler.incrementSentPackages();
    }

    /**
     * The response line is OK or ERROR without counts, and the ACK echoes the request's message id
     * so the peer can pair it with its request.
     */
    private void sendAck(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet, boolean ok) {
        PureUdpPacket respPacket = null;

        PureMessage respMsg = new PureMessage(ok ? PureMessage.OK_RESPONSE : PureMessage.ERROR_RESPONSE);
        try {
            byte[] bytes = PureProtocolUtil.createResponseLineUDP(respMsg);
            respPacket = new PureUdpPacket(PureUdpPacket.Type.ACK, packet.getMessageId(), bytes.length, bytes);
        } catch (ProtocolException e) {
        }
        logger.debug("Return response packet: {}", respPacket);

        ch.write(respPacket, remoteAddress);

        channelHandler.incrementSentBytes(respPacket.getSize());
        channelHandler.incrementSentPackages();
    }

    /**
     * Unlike sendAck, the OK response here carries the byte and packet counts that retrieve is
     * about to send.
     */
    private void sendOkAck(Channel ch, SocketAddress remoteAddress, PureUdpPacket packet, int expectedNoOfBytes, int expectedNoOfPackages) {
        PureUdpPacket respPacket = null;

        PureMessage respMsg = new PureMessage(PureMessage.OK_RESPONSE, expectedNoOfBytes, expectedNoOfPackages);
        try {
            byte[] bytes = PureProtocolUtil.createResponseLineUDP(respMsg);
            respPacket = new PureUdpPacket(PureUdpPacket.Type.ACK, packet.getMessageId(), bytes.length, bytes);
        } catch (ProtocolException e) {
        }
        logger.debug("Return response packet: {}", respPacket);

        ch.write(respPacket, remoteAddress);

        channelHandler.incrementSentBytes(respPacket.getSize());
        channelHandler.incrementSentPackages();
    }
}
