/*
 * Records which packets of a consecutive ID range have arrived. It also counts arrivals whose ID
 * differs from the one after the previous arrival. Each ID maps to a slot by subtracting the first
 * expected ID; IDs outside the range still affect the order count but are not stored.
 */
package com.brinoro.net.pure.protocol.udp;

public class PureUdpReceiveHandler {
	private int expectedNextId;
	private int expectedFirstId;
	private int expectedLastId;
	private boolean[] receivedPackages;
	private int packagesOutOfOrder = 0;

	public PureUdpReceiveHandler(int expectedNoOfPackages, int expectedNextId) {
        this.expectedFirstId = expectedNextId;
        this.expectedNextId = expectedNextId;
        this.expectedLastId = expectedNextId + expectedNoOfPackages - 1;
        
		receivedPackages = new boolean[expectedNoOfPackages];
	}
	
	/**
	 * Completion is checked only when the last expected ID arrives. With first ID 10 and 3
	 * packages, the last ID is 12: receiving 10 then 12 returns false because 11 is missing, and a
	 * later 11 also returns false. Duplicates simply set the same slot again.
	 */
	public boolean receivedPackage(int id)
	{
	    if(id != expectedNextId) {
	    	++packagesOutOfOrder;
	    }
	    expectedNextId = id +1;
	    
	    int index = id - expectedFirstId;
	    if(index >= 0 && index < receivedPackages.length) {
	        receivedPackages[index] = true;
	    }
	    
	    if(id == expectedLastId) {
	        return allPackagesReceived();
	    } else {
	        return false;
	    }
	}
	
	public int getPackagesOutOfOrder()
	{
		return packagesOutOfOrder;
	}
	
	/**
	 * Counts unset slots; a handler expecting zero packages reports 0.
	 */
	public int getMissingPackages() {
	    int missing = 0;
		for(boolean receivedPackage: receivedPackages) {
		    if(!receivedPackage) {
		        ++missing;
		    }
		}
		return missing;
	}
	
	private boolean allPackagesReceived() {
		for(boolean receivedPackage: receivedPackages) {
		    if(!receivedPackage) {
		        return false;
		    }
		}
		return true;
	}
}
