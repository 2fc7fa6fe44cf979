/*
 * Tracks UDP receive sessions, one per remote address, and keeps traffic statistics. startReceive
 * opens a session for a sender, receivedDataPacket feeds packets into it until the channel reports
 * completion, and stopReceived or gc end sessions and drop their map entries. Every session end
 * goes through removeReceiveHandler, which adds that session's missing and out-of-order counts to
 * the totals. Access to the channels map is synchronized on the map itself, except for the early
 * emptiness check in gc, while the statistics counters are atomic and are updated without that
 * lock.
 */
package com.brinoro.net.pure.server.impl;

import com.brinoro.net.pure.protocol.udp.PureUdpChannel;
import com.brinoro.net.pure.protocol.udp.PureUdpPacket;
import com.brinoro.net.pure.protocol.udp.PureUdpReceiveHandler;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureUdpChannelHandler {

    private static final Logger logger = LoggerFactory.getLogger(PureUdpChannelHandler.class);

    /**
     * The value is in milliseconds, so an unforced gc() scans the map at most once per minute.
     */
    private static final int MAX_TIME_BETWEEN_GC = 60000;

    /** Map of receive channel handlers */
    private final HashMap<SocketAddress, PureUdpChannel> channels = new HashMap<SocketAddress, PureUdpChannel>();

    /** Timestamp of last garbage collection */
    private long lastGcTime = System.currentTimeMillis();


    // Statistics
    private AtomicLong receivedBytes = new AtomicLong();
    private AtomicLong sentBytes = new AtomicLong();
    private AtomicLong receivedPackages = new AtomicLong();
    private AtomicLong sentPackages = new AtomicLong();
    /**
     * These two counters have no public increment method. They grow only in removeReceiveHandler,
     * when a session ends.
     */
    private AtomicLong missingPackages = new AtomicLong();
    private AtomicLong outOfOrderPackages = new AtomicLong();


    /**
     * Registers for incoming data packages
     *
     * @param remoteAddress
     * @param expectedNoOfPackages
     * @param messageId
     */
    public void startReceive(SocketAddress remoteAddress, int expectedNoOfPackages, int messageId) {
        // The receive handler is created with messageId + 1, so a start for message 7 passes 8,
        // which is also the ID logged here.
        logger.debug("Start receive for: {}, next message ID: {}", remoteAddress, messageId + 1);

        synchronized (channels) {
            // Create handler for this remote address
            PureUdpChannel channel = channels.get(remoteAddress);
            // An open channel for the same address means the earlier transfer did not finish. Its
            // statistics are recorded before put() below replaces it, so each address holds at
            // most one channel.
            if (channel != null) {
                logger.debug("All packages NOT received for: {}. Remove receive handler.", remoteAddress);
                    removeReceiveHandler(channel);
            }

            channel = new PureUdpChannel(remoteAddress);
            channels.put(remoteAddress, channel);
            channel.createReceiveHandler(expectedNoOfPackages, messageId + 1);
        }
    }

    /**
     * Received data package
     *
     * @param packet
     */
    public void receivedDataPacket(SocketAddress remoteAddress, PureUdpPacket packet) {
        synchronized (channels) {
            PureUdpChannel channel = channels.get(remoteAddress);
            // Packets from an address that never called startReceive, or whose channel was already
            // removed by stopReceived or gc, are only logged and dropped.
            if (channel != null) {
                // A true result marks the last expected packet. The receive handler is removed,
                // but the channel stays in the map until stopReceived or gc removes it.
                if(channel.receivedPackage(packet)) {
                    logger.debug("All packages received for: {}. Remove receive handler.", remoteAddress);
                    removeReceiveHandler(channel);
                }
            } else
                logger.warn("No channel registered for: {}", remoteAddress);
        }
    }

    /**
     * Unlike completion in receivedDataPacket, this also deletes the map entry. For an unknown
     * address, or on a repeated call, nothing happens.
     */
    public void stopReceived(SocketAddress remoteAddress) {
        logger.debug("Stop receive for: {}", remoteAddress);

        synchronized (channels) {
            PureUdpChannel channel = channels.get(remoteAddress);
            if (channel != null) {
                logger.debug("Remove channel for: {}.", remoteAddress);
                removeReceiveHandler(channel);
                channels.remove(remoteAddress);
            }
        }
    }

    public void gc(boolean force) {
        // This returns before taking the lock when there are no channels to inspect.
        if (channels.isEmpty())
            return;

        long currentTime = System.currentTimeMillis();

        // For example, with lastGcTime 0 and a current time of 60001 ms, the elapsed 60001 exceeds
        // 60000 and a scan runs; at exactly 60000 no scan runs.
        if (force || (currentTime - lastGcTime) > MAX_TIME_BETWEEN_GC)
        {
            logger.debug("Garbage collect all channels...");
            synchronized (channels) {
                // The explicit iterator is needed so that it.remove() can delete entries while
                // looping; calling channels.remove inside the loop would make the iterator throw
                // ConcurrentModificationException.
                for(Iterator<Map.Entry<SocketAddress, PureUdpChannel>> it = channels.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<SocketAddress, PureUdpChannel> entry = it.next();
                    SocketAddress remoteAddress = entry.getKey();
                    PureUdpChannel channel = entry.getValue();
                    // Each channel decides through timeToGc; channels it keeps are checked again
                    // on a later pass.
                    if (channel.timeToGc()) {
                        logger.debug("  Remove channel for: {}.", remoteAddress);
                        removeReceiveHandler(channel);
                        it.remove();
                    }
                }
                // The timestamp is set after the scan, so the next unforced pass waits a full
                // minute from now. It changes only when a scan actually runs, and forced runs
                // reset it too.
                lastGcTime = System.currentTimeMillis();
            }
        }
    }

    // Statistics

    public void incrementReceivedBytes(int bytes) {
        // The atomic counter lets any thread add bytes without holding the channels lock.
        this.receivedBytes.addAndGet(bytes);
    }

    public long getReceivedBytes() {
        return receivedBytes.get();
    }

    public void incrementSentBytes(int bytes) {
        this.sentBytes.addAndGet(bytes);
    }

    public long getSentBytes() {
        return sentBytes.get();
    }

    public void incrementReceivedPackages() {
        this.receivedPackages.incrementAndGet();
    }

    public long getReceivedPackages() {
        return receivedPackages.get();
    }

    public void incrementSentPackages() {
        this.sentPackages.incrementAndGet();
    }

    public long getSentPackages() {
        return sentPackages.get();
    }

    public long getMissingPackages() {
        return missingPackages.get();
    }

    public long getOutOfOrderPackages() {
        return outOfOrderPackages.get();
    }


    /**
     * Stop current receive handler
     *
     * @param channel
     */
    private void removeReceiveHandler(PureUdpChannel channel) {
        // A channel may have no receive handler; then no counts are added and only the channel's
        // own removeReceiveHandler() is called.
        PureUdpReceiveHandler recHandler = channel.getReceiveHandler();
        if (recHandler != null) {
            int recHandlerMissingPackages    = recHandler.getMissingPackages();
            int recHandlerPackagesOutOfOrder = recHandler.getPackagesOutOfOrder();

            // The totals change only when a session saw losses or reordering. For example, 2
            // missing and 0 out of order adds 2 to missingPackages and 0 to outOfOrderPackages.
            if(recHandlerMissingPackages > 0 || recHandlerPackagesOutOfOrder > 0) {
                logger.debug("Missing packages: {}, Packages out of order: {}", recHandlerMissingPackages, recHandlerPackagesOutOfOrder);
                missingPackages.addAndGet(recHandlerMissingPackages);
                outOfOrderPackages.addAndGet(recHandlerPackagesOutOfOrder);
            }
        }
        // This runs whether or not a handler was found, so ending a session is always passed on to
        // the channel.
        channel.removeReceiveHandler();
    }
}
