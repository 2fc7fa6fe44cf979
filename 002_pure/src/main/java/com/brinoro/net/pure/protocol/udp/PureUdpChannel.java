/*
 * Tracks one remote UDP peer and the receive handler for its current transfer. It records when the
 * handler was last created or fed a packet, so idle channels can be garbage-collected. Channels
 * compare equal by remote address alone, which lets them serve as per-peer keys in sets and maps.
 */
package com.brinoro.net.pure.protocol.udp;

import java.net.SocketAddress;

public class PureUdpChannel {
	
	private SocketAddress remoteAddress;
	private PureUdpReceiveHandler receiveHandler;
	private long lastAccessTime = 0;
	
	/**
	 * 120 seconds in milliseconds.
	 */
	private static long MAX_STORE_TIME = 120 * 1000;
	
	public PureUdpChannel(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
	public void createReceiveHandler(int expectedNoOfPackages, int expectedNextId) {
		receiveHandler = new PureUdpReceiveHandler(expectedNoOfPackages, expectedNextId);
		lastAccessTime = System.currentTimeMillis();
	}

	public void removeReceiveHandler() {
        receiveHandler = null;
	}
	
	public PureUdpReceiveHandler getReceiveHandler() {
		return receiveHandler;
	}
	
	/**
	 * Returns true only when the handler reports the final expected packet with none missing; with
	 * no handler the packet is ignored and false is returned.
	 */
	public boolean receivedPackage(PureUdpPacket packet) {
	    if(receiveHandler != null) {
    		lastAccessTime = System.currentTimeMillis();
    		
    		return receiveHandler.receivedPackage(packet.getMessageId());
	    } else {
	        return false;
	    }
	}
	
	/**
	 * A channel without a handler can always be collected. One with a handler becomes collectible
	 * after 120 s pass without a handler creation or a received packet.
	 */
	public boolean timeToGc() {
	    if(receiveHandler == null) {
	        return true;
	    } else if(lastAccessTime > 0) {
	    	long timeDiff = System.currentTimeMillis() - lastAccessTime;
	    	
	    	if(timeDiff > MAX_STORE_TIME) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    } else {
	    	return false;
	    }
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

        PureUdpChannel that = (PureUdpChannel) o;
        
        // The remote address must be non-null, since both equals and hashCode call methods on it.
        return remoteAddress.equals(that.remoteAddress);
	}
	
	@Override
	public int hashCode() {
		return remoteAddress.hashCode();
	}
}
