/*
 * Bundles upload inputs such as the file, slice and replica counts, keys, nonce, progress counter
 * and node builder, with Lombok @Data generating accessors.
 */
package org.bradetix.entity;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.crypto.KeyPairs;
import org.bradetix.sdk.util.CryptoUtil;

import lombok.Data;

@Data
public class UploadParamter
{
	public String strPriKey;

	/**
	 * Defaults to a fixed 40-hex-digit address until a setter replaces it.
	 */
	public String domainAddr = "0x1111111111111111111111111111111111111111";

	private CryptoUtil evClient;

	private File upFile;

	private Integer sliceCount;

	private Integer repliaCount;

	private String desc;

	// 每片段大小
	private Long segmentSize;

	// 文件唯一标识
	private String nodeuuid;

	private int nonce;

	private byte[] priKey;

	private byte[] address;

	private KeyPairs keyPairs;

	/**
	 * Starts null, since no AtomicLong is created here.
	 */
	private AtomicLong totalProcessed;

	private PocEvfs.EVNode.Builder nodeinfo;

	private int retry;

}
