package org.bradetix.mcore.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.util.BytesHelper;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

/**
 * Stand-in for the mcore node's crypto engine, doing the real work through served packages:
 * web3j for secp256k1 signatures with key recovery, Keccak-256 and SHA-256; Bouncy Castle for
 * ECIES on secp256k1; the JCE for DES. Public keys are the 64 bytes of x and y.
 */
public class CryptoHandler implements ICryptoHandler {
	private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	@Override
	public String bytesToHexStr(byte[] bytes) {
		return Numeric.toHexStringNoPrefix(bytes);
	}

	@Override
	public byte[] hexStrToBytes(String hex) {
		return Numeric.hexStringToByteArray(hex);
	}

	@Override
	public byte[] sha3(byte[] content) {
		return Hash.sha3(content);
	}

	@Override
	public byte[] fastSha256(byte[] content) {
		return Hash.sha256(content);
	}

	@Override
	public byte[] sign(byte[] priKey, byte[] content) {
		Sign.SignatureData sig = Sign.signMessage(content, ECKeyPair.create(priKey), true);
		return BytesHelper.appendBytes(BytesHelper.appendBytes(sig.getR(), sig.getS()), sig.getV());
	}

	@Override
	public byte[] signatureToKey(byte[] content, byte[] signature) throws GeneralSecurityException {
		Sign.SignatureData sig = new Sign.SignatureData(signature[64], Arrays.copyOfRange(signature, 0, 32),
				Arrays.copyOfRange(signature, 32, 64));
		return Numeric.toBytesPadded(Sign.signedMessageToKey(content, sig), 64);
	}

	@Override
	public byte[] signatureToAddress(byte[] content, byte[] signature) throws GeneralSecurityException {
		return Keys.getAddress(signatureToKey(content, signature));
	}

	@Override
	public boolean verify(byte[] pubKey, byte[] content, byte[] signature) throws GeneralSecurityException {
		return Arrays.equals(pubKey, signatureToKey(content, signature));
	}

	@Override
	public byte[] encrypt(byte[] pubKey, byte[] data) throws GeneralSecurityException {
		byte[] point = BytesHelper.appendBytes(new byte[] { 4 }, pubKey);
		return ecies(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("EC", BC)
				.generatePublic(new ECPublicKeySpec(CURVE.getCurve().decodePoint(point), CURVE)), data);
	}

	@Override
	public byte[] decrypt(byte[] priKey, byte[] data) throws GeneralSecurityException {
		return ecies(Cipher.DECRYPT_MODE, KeyFactory.getInstance("EC", BC)
				.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, priKey), CURVE)), data);
	}

	@Override
	public byte[] desEncode(byte[] data, String key) throws GeneralSecurityException {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	@Override
	public byte[] desDecode(byte[] data, String key) throws GeneralSecurityException {
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] ecies(int mode, Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("ECIES", BC);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	// DES/ECB/PKCS5Padding; the key is the first 8 bytes of the string
	private static byte[] des(int mode, byte[] data, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher.doFinal(data);
	}
}
