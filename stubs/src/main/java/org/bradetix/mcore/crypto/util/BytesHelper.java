package org.bradetix.mcore.crypto.util;

import java.nio.ByteBuffer;

/**
 * Stand-in for the mcore crypto library's byte helper: concatenation and big-endian numbers.
 */
public class BytesHelper {
	public static byte[] appendBytes(byte[] first, byte[] second) {
		return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
	}

	public static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}
}
