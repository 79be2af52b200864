package org.bradetix.mcore.api;

import java.security.GeneralSecurityException;

/**
 * Stand-in for the mcore node's crypto engine interface: the members that the SDK and the plug-in
 * call, and encrypt, the counterpart of decrypt that a client uses to make its input.
 */
public interface ICryptoHandler {
	String bytesToHexStr(byte[] bytes);

	byte[] hexStrToBytes(String hex);

	// Keccak-256
	byte[] sha3(byte[] content);

	byte[] fastSha256(byte[] content);

	// secp256k1 over the Keccak-256 of content: r, s and the recovery byte v, 65 bytes
	byte[] sign(byte[] priKey, byte[] content);

	byte[] signatureToKey(byte[] content, byte[] signature) throws GeneralSecurityException;

	byte[] signatureToAddress(byte[] content, byte[] signature) throws GeneralSecurityException;

	boolean verify(byte[] pubKey, byte[] content, byte[] signature) throws GeneralSecurityException;

	byte[] encrypt(byte[] pubKey, byte[] data) throws GeneralSecurityException;

	byte[] decrypt(byte[] priKey, byte[] data) throws GeneralSecurityException;

	byte[] desEncode(byte[] data, String key) throws GeneralSecurityException;

	byte[] desDecode(byte[] data, String key) throws GeneralSecurityException;
}
