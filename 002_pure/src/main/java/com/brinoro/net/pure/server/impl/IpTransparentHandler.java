package com.brinoro.net.pure.server.impl;

import com.brinoro.net.ip.IPSocketNativeUtil;

import java.lang.reflect.Field;
import java.net.SocketException;
import java.nio.channels.NetworkChannel;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * Sets IP_TRANSPARENT on a channel's socket when the channel opens, before it is bound. If that
 * fails, the bind request fails with the cause.
 */
class IpTransparentHandler extends SimpleChannelHandler {

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        try {
            IPSocketNativeUtil.setIpTransparent(getNetworkChannel(e.getChannel()), true);
        } catch (Exception ex) {
            ctx.setAttachment(ex); // the failure of this channel, for its bind request
        }
        // The open event is passed on even when the option failed, so later handlers still see it.
        // The failure shows only at the bind.
        ctx.sendUpstream(e);
    }

    @Override
    public void bindRequested(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // The attachment belongs to this handler's context, so it holds only this channel's
        // failure.
        if (ctx.getAttachment() != null) {
            // The bind is not sent on, so the socket never gets bound without IP_TRANSPARENT.
            e.getFuture().setFailure((Exception) ctx.getAttachment());
        } else {
            ctx.sendDownstream(e);
        }
    }

    /**
     * Netty keeps the JDK channel in a field that it does not publish.
     */
    private static NetworkChannel getNetworkChannel(Channel channel) throws Exception {
        // The class chain is walked because the field may be declared in a superclass. Primitive
        // fields are skipped because they can not hold a channel.
        for (Class<?> cls = channel.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType().isPrimitive()) {
                    continue;
                }
                // Needed because the field is not public.
                field.setAccessible(true);
                Object value = field.get(channel);
                if (value instanceof NetworkChannel) {
                    return (NetworkChannel) value;
                }
            }
        }
        // This is thrown inside channelOpen's try block, so it becomes the bind failure.
        throw new SocketException("No socket found in " + channel);
    }
}
