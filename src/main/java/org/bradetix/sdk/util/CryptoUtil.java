package org.bradetix.sdk.util;

import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.CryptoHandler;

/**
 * The SDK's crypto: hex conversion, and the engine that hashes and signs.
 */
public class CryptoUtil {
	public static ICryptoHandler crypto = new CryptoHandler();

	public static String bytesToHexStr(byte[] bytes) {
		return crypto.bytesToHexStr(bytes);
	}

	public static byte[] hexStrToBytes(String hex) {
		return crypto.hexStrToBytes(hex);
	}
}
