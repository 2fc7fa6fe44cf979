package com.brinoro.net.ip;

import com.brinoro.util.PureUtil;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates sets of IP (v4 and v6) address from their textual representations.
 * <br>
 * Supported formats for textual address range (addresses separated by -):<br>
 * single address: '192.168.0.1' or '2001:db8:1810:0:0:0:4:2'<br>
 * ip range: '192.168.5.1-192.168.5.53' or '2001:db8::0:4:ffff-2001:db8::0:4:ffff'<br>
 * wildcard: '192.168.55.*'  or '2001:db8:1:2::*'<br>
 * cidr notation: '192.168.5.0/24' or '2001:db8:1810:0:a:b::2/41'<br>
 * <br>
 * CIDR notation is extended to support ranges:<br>
 * cidr notation: '192.168.5.0/24 28' or '2001:db8:1810:0:a:b::2/41 64'<br>
 * <br>
 */
public class IPAddressSet {

	/**
	 * Groups: 1 is the network, 2 is the prefix bit count, 3 is the optional range end bit count.
	 * The whole input must match, and only a single whitespace character is allowed around the
	 * parts.
	 */
	private static final Pattern CIDR_PATTERN = Pattern.compile("\\s?([^/]+)/(\\d{1,3})\\s?(\\d{1,3})?\\s?");
	// max number of bits in a CIDR range
	private static final int MAX_RANGE_BITS = 20;
	// used for ipv4 ranges to limit the number of entries added to the range lists
	private static final int MAX_RANGE_SIZE = (1 << MAX_RANGE_BITS) - 2;
    /**
     * Number of bytes in an IPv4 address.
     */
    private static final int INADDR4SZ = 4;

    // the sub ranges in this addess set
	private final List<SubRangeInfo> subRanges = new ArrayList<>();
	// single addresses
	private final List<InetAddress> singleAddresses = new ArrayList<>();
	
	
	/**
	 * Add a IP Range
	 * @param rangeList comma separated list of ip addresses, ranges, network / cidr
	 *   (or a single address)
	 * @throws com.brinoro.net.ip.IPAddressException
	 */
	public void addRangeList(String rangeList) throws IPAddressException {
		// An empty entry, such as one from a trailing comma, is parsed as a single address and
		// fails or resolves however InetAddress.getByName handles it.
		String[] parts = rangeList.split(",");
		
		for(String part : parts) {
			// parse one IP address, IP range or CIDR network range
			parseAndAddRange(part.trim());
		}
	}
	
	/**
	 * Add a IP Range
	 * @param rangeSpec ip range (single ip, ip range, network / cidr)
	 * @throws com.brinoro.net.ip.IPAddressException
	 */
	public void addRange(String rangeSpec) throws IPAddressException {
		// parse one IP address, IP range or CIDR network range
		parseAndAddRange(rangeSpec.trim());
	}

	/**
	 * Add a subnet CIDR-notation network.
	 * e.g., an address set covering the network 192.168.0.0/24:
	 * <code>
	 * addNetworkRange("192.168.0.0/24");
	 * </code>
	 *
	 * An optional second bit count gives the end bit of the range:
	 * ipv4: "192.168.11.127/25 28"
	 * ipv6: "2001:db8::7:ffff/48 64"
	 *
	 * @param cidrString a CIDR Network Address
	 * @throws IPAddressException if the network or the bit counts are invalid
	 * @throws NumberFormatException if the string is not in CIDR format
	 */
	public void addNetworkRange(String cidrString) throws IPAddressException {
		
	    // Any string that does not match is rejected with NumberFormatException rather than
	    // IPAddressException.
	    Matcher m = CIDR_PATTERN.matcher(cidrString);
		if (!m.matches())
		{
			throw new NumberFormatException ("Invalid CIDR format '" +
							 cidrString + "', should be: network/xx");
		}
		String network = m.group(1);
        int maskBits = Integer.parseInt(m.group(2));
		// second value (optional)
		int rangeBits = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
		
		// A missing range end bit count is passed as 0, and SubRangeInfo reads 0 as the full
		// address width.
		subRanges.add(new SubRangeInfo(network, maskBits, rangeBits));
	}

	/**
	 * Adds all entries from start to end to the set.
	 *
	 * @param start the address to start at
	 * @param end the address to end at
	 * @throws IPAddressException issue when adding range
	 */
	public void addIpRange(String start, String end) throws IPAddressException {
		InetAddress rangeStart, rangeEnd;
		try {
			// InetAddress.getByName also resolves host names, so a name here can cause a DNS
			// lookup.
			rangeStart = InetAddress.getByName(start);
			rangeEnd = InetAddress.getByName(end);
			subRanges.add(new SubRangeInfo(rangeStart, rangeEnd));
		}
		catch (UnknownHostException e) {
			throw new IPAddressException("Invalid range specified (invalid IP address).");
		}
	}

	/**
	 * Adds all entries from start to end to the set.
	 *
	 * @param start the address to start at
	 * @param end the address to end at
	 * @throws IPAddressException issue when adding range
	 */
	public void addIpRange(InetAddress start, InetAddress end) throws IPAddressException {
		subRanges.add(new SubRangeInfo(start, end));
	}

	/**
	 * Add an IP address.
	 *
	 * @param address the IP address
	 * @throws IPAddressException issue when parsing IP address
	 */
	public void addIp(String address) throws IPAddressException {
		try {
			addIp(InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			throw new IPAddressException("Invalid IP address: " + address);
		}
	}
    /**
     * Add an IP address.
     *
     * @param address the IP address
	 */
    public void addIp(InetAddress address) {
        // Duplicates are kept, and no check is made against the ranges.
        singleAddresses.add(address);
    }
	
	/**
	 * Does this set contain the specified IP address.
	 * 
	 * @param address the IP address to look for
	 * @return true if it's IP address included in this set, else false
	 * @throws IPAddressException issue when parsing IP address
	 */
	public boolean includes(String address) throws IPAddressException {
		try {
			return includes(InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			throw new IPAddressException("Invalid IP address: " + address);
		}
	}

	/**
	 * Does this set contain the specified IP address.
	 * 
	 * @param address the IP address to look for
	 * @return true if it's IP address included in this set, else false
	 */
	public boolean includes(InetAddress address) {
		// check ranges
		for (SubRangeInfo subRange : subRanges) {
			// Ranges are checked before single addresses. The result is the same either way, since
			// any match returns true.
			if (subRange.isInRange(address)) {
				return true;
			}
		}
		// check single addresses
		for (InetAddress inetAddress : singleAddresses) {
			if (inetAddress.equals(address)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return the IP Addresses as an array, the addresses of all ranges first,
	 * followed by the single addresses.
	 * 
	 * This function populates IP address ranges iteratively.
	 * 
	 * @return a array of all IP addresses in this set
	 */
	public InetAddress[] getAddresses() throws IPAddressException
	{
		List<InetAddress> list = new ArrayList<InetAddress>();
		
		// append ranges
		for (SubRangeInfo subRange : subRanges) {
			// Each range is expanded in full on every call, and the IPv4 size limit is applied
			// here, not when the range is added.
			list.addAll(Arrays.asList(subRange.getRange()));
		}
		// add single addresses
		for (InetAddress inetAddress : singleAddresses) {
			list.add(inetAddress);
		}
		return list.toArray(new InetAddress[list.size()]);
	}

	private void parseAndAddRange(String rangeStr) throws IPAddressException {
		// The test order matters. A wildcard is checked before '-' and '/', so a string holding
		// '*' is always treated as a wildcard, even if it also holds '-' or '/'.
		if (rangeStr.contains("*")) {
			// wildcard range, convert to min-max range notation (both, IPv4 & IPv6)
			String to;
			if (rangeStr.contains(":")) {
				// For IPv6, '*' becomes FF, so '2001:db8:1:2::*' covers ::0 to ::FF, not a full
				// 16-bit group.
				to = PureUtil.replace (rangeStr, "*", "FF");
			}
			else {
				to = PureUtil.replace (rangeStr, "*", "255");
			}
			String from = PureUtil.replace (rangeStr, "*", "0");
			addIpRange(from, to);
		}
		else if (rangeStr.contains("-")) {
			// just an IP range
			String ranges[] = rangeStr.split("-");
			if (ranges.length != 2) {
				throw new IPAddressException("Can't parse range: " + rangeStr);
			}
			InetAddress fromInetAddr, toInetAddr;
			try {
				fromInetAddr = InetAddress.getByName(ranges[0].trim());
				toInetAddr = InetAddress.getByName(ranges[1].trim());
			} catch (UnknownHostException e) {
				throw new IPAddressException("Can't parse range: " + rangeStr + " (Invalid IP address)");
			}
			addIpRange(fromInetAddr, toInetAddr);
		}
		else if (rangeStr.contains("/")) {
			// CIDR notation address list
			addNetworkRange(rangeStr);
		}
		else {
			// single address
			addIp(rangeStr.trim());
		}
	}

	private static int byteAddressToInt(byte[] address) {
        int ret = 0;
        for (int i = 0; i < INADDR4SZ; i++) {
            ret |= (address[i] & 0xff) << 8 * (3 - i);
        }
        return ret;
	}
	
	/**
	 * Map CIDR netmask value (e.g. 16) to net mask (e.g. 255.255.0.0)
	 * @return 4 bytes of netmask
	 * @throws IPAddressException if the mask is negative or greater than 32
	 */
	private static byte[] getNetmaskFromCIDR(int numericCIDR) throws IPAddressException {
		// A byte array of prefix octets
		byte[] netmask = new byte[INADDR4SZ];
		
		// Accepts 0 to 32. A value of 0 gives an all-zero mask.
		if (numericCIDR < 0 || numericCIDR > INADDR4SZ*8)
			throw new IPAddressException("Invalid CIDR notation: '" 
					+ numericCIDR + "' out of range!");

		int idx=0;
		// One byte per 8 bits. For example, 20 gives 255, 255, then 255<<4 which is 0xF0 (240),
		// then 0.
		for (int cidr = numericCIDR; cidr > 0; cidr-=8) {
			int part = 0xff; // 255
			if (cidr < 8) {
				// Modify last part to get the zero's for the end
				// e.g. /23 gives 255.255.254.0:
				//      /28 gives 255.255.255.240:
				part <<= (8 - cidr);
			}
			// Cannot trigger after the range check above, because at most 4 bytes are written.
			if ( idx >= netmask.length ) {
				throw new IPAddressException(
					"invalid CIDR: " + numericCIDR + " ArrayIndexOutOfBounds for idx:" + idx
					+ " max:" + (netmask.length-1));
			}
			netmask[idx] = (byte)part;
			++idx;
		}
		return netmask;
	}
	
	/**
	 * Sets all the bits in the address which are "0" in the mask to "1" in the address.
	 * Gives the "broadcast address" from a hostname address and a netmask.
	 * For example: 192.168.3.1 + 255.255.255.0 => 192.168.3.255
	 */
	private static byte[] getBroadcastByteAddress(byte[] networkByteAddress, byte[] netmaskByteAddress) {
		for (int i=0; i < netmaskByteAddress.length; i++)
		{
			if (netmaskByteAddress[i] != (byte)0xff)
			{
				for (int b=7; b>=0; b--)
				{
					if ((netmaskByteAddress[i]&(1<<b)) == 0)
					{
						// This changes the caller's array in place and returns that same array.
						networkByteAddress[i] = (byte) (networkByteAddress[i] | (byte) (1<<b));
					}
				}
			}
		}
		return networkByteAddress;
	}

	private static byte[] getNetworkByteAddress(byte[] networkByteAddress, byte[] netmaskByteAddress) {
		// Returns a new array, so the network bytes can still be reused afterwards by
		// getBroadcastByteAddress.
		byte[] ret = new byte[networkByteAddress.length];
		for (int i=0; i < netmaskByteAddress.length; i++)
		{
			ret[i] = (byte) (networkByteAddress[i] & netmaskByteAddress[i]);
		}
		return ret;
	}

	/** 
	 * Increment byte-array IP address
	 * @param addr the byte-array
	 * @return the incremented address
	 */
	private static byte[] incrementByteAddress(byte[] addr) {
		// Reset trailing 255 bytes to 0, carrying into the next byte (all ones wraps to all zeros)
		int i;
		for (i=addr.length-1; i>=0; i--) {
			if (addr[i] != (byte)0xff)
				break;

			addr[i] = (byte) 0;
		}
		if (i >= 0)
			addr[i]++;
		return addr;		
	}

	/**
	 * Create a positive BigInteger from a byte-array representation of an IP address
	 * (ipv4 or ipv6). A leading zero byte is added so the value is never negative.
	 * 
	 * @param bytes the address bytes
	 * @return BigInteger the produced BigInteger
	 */
	static BigInteger bigIntegerFromBytes(byte[] bytes) {
		byte[] unsignedBytes = new byte[bytes.length + 1]; 
		System.arraycopy(bytes, 0, unsignedBytes, 1, bytes.length);
		return new BigInteger(unsignedBytes);
	}
	
	/**
	 * Returns the value of the BigInteger as address bytes (16 for ipv6, else 4)
	 * 
	 * @return byte[] containing the address bytes
	 */
	static byte[] addressBytesFromBigInteger(BigInteger bigInt, boolean ipv6) {
		byte[] bytes = new byte[ (ipv6 ? 16 : 4) ];
		byte[] bigBytes = bigInt.toByteArray();
		// The extra leading sign byte from toByteArray is dropped. A value with fewer bytes is
		// right-aligned and padded with leading zeros.
		if (bigBytes.length > bytes.length) {
			System.arraycopy(bigBytes, bigBytes.length-bytes.length, bytes, 0, bytes.length);
		} else {
			System.arraycopy(bigBytes, 0, bytes, bytes.length-bigBytes.length, bigBytes.length);
		}
		return bytes;
	}	

	/**
	 * Holds one range as unsigned BigInteger bounds. For an IPv6 CIDR range, or an IPv4 one with a
	 * range end bit count, membership is tested with rangeMask; for every other range, with start
	 * and end.
	 */
	static class SubRangeInfo {
		private BigInteger rangeStart;
		private BigInteger rangeEnd;
		private BigInteger rangeMask;
		private BigInteger rangeIncrement;
		private int rangeLen;
		private boolean ipv6;
		
		private SubRangeInfo(InetAddress start, InetAddress end) throws IPAddressException {
			if (start instanceof Inet4Address && end instanceof Inet4Address) {
				ipv6 = false;
			}
			else if (start instanceof Inet6Address && end instanceof Inet6Address) {
				ipv6 = true;
			}
			else {
				throw new IPAddressException("IP Range must have same type of address for start and end");
			}

			rangeStart = bigIntegerFromBytes(start.getAddress());
			rangeEnd = bigIntegerFromBytes(end.getAddress());
			if (rangeStart.compareTo(rangeEnd) > 0) {
				throw new IPAddressException("IP Range start must be lower that range end");
			}
			// Going through doubleValue and an int cast loses precision on large IPv6 spans. This
			// count is only used by getIpv6Range.
			rangeLen = (int) rangeEnd.subtract(rangeStart).doubleValue() + 1;
			rangeIncrement = BigInteger.ONE;
			rangeMask = null;
		}
		
		/**
		 * CIDR notation
		 * 
		 * @param network network to start range
		 * @param rangeStartBit starting bit in range
		 * @param rangeEndBit ending bit in range
		 * @throws IPAddressException 
		 */
		private SubRangeInfo(String network, int rangeStartBit, int rangeEndBit) throws IPAddressException {
			InetAddress networkAddress;
			try {
				networkAddress = InetAddress.getByName(network);
			} catch (UnknownHostException e) {
				throw new IPAddressException("Invalid network: " + network);
			}
			ipv6 = (networkAddress instanceof Inet6Address);
			byte[] networkBytes = networkAddress.getAddress();
			int numBits = networkBytes.length * 8;

			// A range end bit of 0 means the full width: 32 for IPv4, 128 for IPv6.
			if (rangeEndBit == 0) rangeEndBit = numBits;
			if (rangeStartBit > rangeEndBit) {
				throw new IPAddressException("range start bit must be less than range end bit");
			}
			// Limits the range to 2^20 entries, which keeps the 1 << shift below from overflowing
			// an int.
			if (rangeEndBit - rangeStartBit > MAX_RANGE_BITS) {
				throw new IPAddressException("IP range to large. Can not handle more than " + MAX_RANGE_BITS + " bits");
			}

			// Example: a /48 with range end 64 gives 1 << 16, which is 65536 entries, each
			// rangeIncrement apart.
			rangeLen = (1 << (rangeEndBit - rangeStartBit));

			BitVector rangeMaskBits = new BitVector(numBits);
			// Sets the bits taken from the range and then flips them, so the mask keeps the
			// network bits and the host bits below the range end.
			rangeMaskBits.setRange(numBits - rangeEndBit, numBits - rangeStartBit, true);
			rangeMaskBits.flip();
			rangeMask = rangeMaskBits.toBigInteger();
			
			if (ipv6 || rangeEndBit < numBits) {
				// The range bits of the start are cleared; the bits below the range end stay as
				// given, in every address of the range.
				rangeStart = bigIntegerFromBytes(networkBytes).and(rangeMask);
				
				BitVector rangeEndBits = BitVector.fromByteArray(networkBytes, numBits);
				rangeEndBits.setRange(numBits - rangeEndBit, numBits - rangeStartBit, true);
				rangeEnd = rangeEndBits.toBigInteger();
				
				BitVector incrementBits = new BitVector(numBits);
				incrementBits.setBit(0, true);
				// Sets the step to 2^(numBits - rangeEndBit), so each step moves by one unit at
				// the range end bit. For /48 with range end 64, the step is 2^64.
				incrementBits.shiftLeft(numBits - rangeEndBit);
				rangeIncrement = incrementBits.toBigInteger();
			}
			else {
				// ipv4 using fast range compare
				byte[] netmaskByteAddress = getNetmaskFromCIDR(rangeStartBit);
				byte[] rangeStartBytes = getNetworkByteAddress(networkBytes, netmaskByteAddress);
				// The network bytes are overwritten here, so they must already have been copied
				// into the network address above.
				byte[] rangeEndBytes = getBroadcastByteAddress(networkBytes, netmaskByteAddress);
				
				if (rangeStartBit < (rangeStartBytes.length * 8) - 1) {
					// fixup range to exclude first (Hosts with all bits 0) and last address (host with all bits 1)
					rangeStartBytes[rangeStartBytes.length-1]++;
					rangeEndBytes[rangeEndBytes.length-1]--;
				}

				rangeStart = bigIntegerFromBytes(rangeStartBytes);
				rangeEnd = bigIntegerFromBytes(rangeEndBytes);
				rangeIncrement = BigInteger.ONE;
				rangeMask = null;
			}
		}
		
		boolean isInRange(InetAddress address) {
			BigInteger addr = bigIntegerFromBytes(address.getAddress());
			if (rangeMask != null) {
				// True only when the address, with its range bits masked out, is exactly equal to
				// rangeStart.
				return addr.and(rangeMask).xor(rangeStart).equals(BigInteger.ZERO);
			}
			else {
				return (addr.compareTo(rangeStart) >= 0 && addr.compareTo(rangeEnd) <= 0); 
			}
		}
		
		InetAddress[] getRange() throws IPAddressException {
			// A range with a mask steps by rangeIncrement, IPv4 as well.
			return ipv6 || rangeMask != null ? getIpv6Range() : getIpv4Range();
		}

		InetAddress[] getIpv6Range() throws IPAddressException {
			// A span too wide for an int gives a negative length.
			if (rangeLen <= 0 || rangeLen > (1 << MAX_RANGE_BITS))
				throw new IPAddressException("IP Range to large. Can't handle ranges greater than " + (1 << MAX_RANGE_BITS) + " addresses");
			InetAddress[] range = new InetAddress[rangeLen];
			BigInteger addr = rangeStart;
			try {
				for (int i = 0; i < rangeLen; i++) {
					range[i] = InetAddress.getByAddress(addressBytesFromBigInteger(addr, ipv6));
					addr = addr.add(rangeIncrement);
				}
			} catch (UnknownHostException e) {
				throw new IPAddressException("Invalid range specified (invalid IPv6 address): " + e);
			}
			return range;
		}

		InetAddress[] getIpv4Range() throws IPAddressException {
			byte[] rangeStartBytes = addressBytesFromBigInteger(rangeStart, false);
			// As unsigned values, so a range across 128.0.0.0 or up to 255.255.255.255 counts right.
			long start = byteAddressToInt(rangeStartBytes) & 0xffffffffL;
			long end = byteAddressToInt(addressBytesFromBigInteger(rangeEnd, false)) & 0xffffffffL;
			long len = end - start + 1;
			// The length is checked before the list is allocated.
			if (len > MAX_RANGE_SIZE)
				throw new IPAddressException("IP Range to large. Can't handle ranges greater than " + MAX_RANGE_SIZE + " addresses");

			List<InetAddress> rangeList = new ArrayList<InetAddress>((int) len);
			byte[] byteAddress = Arrays.copyOf(rangeStartBytes, rangeStartBytes.length);

			while(start <= end) {
				// Skips every .0 and .255 address, including those inside the range, and not only
				// its first and last addresses.
				if (byteAddress[3] != 0 && byteAddress[3] != -1) {
					try {
						rangeList.add(InetAddress.getByAddress(byteAddress));
					} catch (UnknownHostException e) {
						throw new IPAddressException("Invalid range specified (invalid IPv4 address).");
					}
				}
				start++;
				// byteAddress is changed in place. getByAddress takes a copy of the array, so the
				// addresses already added are not changed.
				byteAddress = incrementByteAddress(byteAddress);
			}
			return rangeList.toArray(new InetAddress[rangeList.size()]);
		}
	}
	
	public static void main(String[] args) throws Exception {
		IPAddressSet set = new IPAddressSet();
		set.parseAndAddRange("2001:db8:1810:0:0:0:4:2/48 64");
		InetAddress[] addrs = set.getAddresses();
		System.out.println(addrs[0].toString() + "-" + addrs[addrs.length-1].toString());
	}
}
