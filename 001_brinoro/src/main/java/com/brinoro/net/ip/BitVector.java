package com.brinoro.net.ip;

import java.math.BigInteger;

/**
 * A fixed number of bits; bit 0 is the least significant.
 */
class BitVector {

	private final int bits;
	private BigInteger value = BigInteger.ZERO;

	BitVector(int bits) {
		this.bits = bits;
	}

	/**
	 * The bytes in network order: the last bit of the last byte becomes bit 0.
	 */
	static BitVector fromByteArray(byte[] bytes, int bits) {
		BitVector vector = new BitVector(bits);
		// Signum 1 reads the bytes as unsigned. The mask drops bits above the width, so 5 bytes
		// read into 32 bits keep only the last 4.
		vector.value = new BigInteger(1, bytes).and(vector.allOnes());
		return vector;
	}

	/**
	 * Sets the bits from (inclusive) to (exclusive).
	 */
	void setRange(int from, int to, boolean on) {
		for (int i = from; i < to; i++) {
			setBit(i, on);
		}
	}

	void setBit(int index, boolean on) {
		value = on ? value.setBit(index) : value.clearBit(index);
	}

	void flip() {
		value = value.xor(allOnes());
	}

	/**
	 * Bits shifted past the top are dropped.
	 */
	void shiftLeft(int n) {
		value = value.shiftLeft(n).and(allOnes());
	}

	BigInteger toBigInteger() {
		return value;
	}

	private BigInteger allOnes() {
		// 2^bits - 1, e.g. 255 for 8 bits. This mask keeps the value within the width.
		return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
	}
}
