/*
 * Reads one segment's byte range from the upload file, stamps its MD5 onto the segment and onto
 * the node's segment list, and POSTs a protobuf ReqPutSegment to the configured host. It retries
 * until the JSON reply carries retCode 1 or EVConfig.RETRY_TIMES attempts are used. submit returns
 * the reply builder, set to -4 after any exception, so callers can drive their own retry loop. run
 * is for thread-pool use and discards that result.
 */
package org.bradetix.sdk.file;

import com.google.protobuf.ByteString;

import java.io.RandomAccessFile;
import java.security.MessageDigest;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bradetix.EVConfig;
import org.bradetix.entity.UploadParamter;
import org.bradetix.mcore.actuators.evfs.gens.PocAction;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.sdk.util.CryptoUtil;
import org.bradetix.sdk.util.JsonPBUtil;
import org.bradetix.sdk.util.PureOkHttpExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads one segment of a file to the host in EVConfig.hostportUrl. One instance handles one segment at
 * index nodeIdx of the given node.
 */
public class SegmentPutService implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(SegmentPutService.class);
	CryptoUtil evclient;
	PocEvfs.EVNode nodeInfo;
	PocEvfs.EVSegment segment;

	UploadParamter uploadParamter;
	/**
	 * Position of this segment in nodeInfo's segment list; submit overwrites that entry with the
	 * checksummed segment.
	 */
	int nodeIdx;
	int retry = 0;

	@Override
	public void run() {
		// Names the worker thread after the node uuid in hex so log lines from parallel segment
		// uploads can be told apart.
		Thread.currentThread().setName("segput-"+evclient.bytesToHexStr(nodeInfo.getNodeUuid().toByteArray()));
		submit();
	}

	public PocAction.RespPutSegment.Builder submit() {

		PocAction.ReqPutSegment.Builder put = PocAction.ReqPutSegment.newBuilder();
		put.setFromClient(true);

		PocAction.RespPutSegment.Builder resp = PocAction.RespPutSegment.newBuilder();

		long start = System.currentTimeMillis();
		String nodeuuid = evclient.bytesToHexStr(nodeInfo.getNodeUuid().toByteArray());
		String segmentuuid = evclient.bytesToHexStr(segment.getSegmentUuid().toByteArray());
		String url = EVConfig.hostportUrl;
		try (RandomAccessFile raf = new RandomAccessFile(uploadParamter.getUpFile(), "r")) {
			// Segments tile the file: bytesOffset is nodeIdx times the segment size, and
			// segmentSize is at most that size, smaller for the last segment.
			raf.seek(segment.getBytesOffset());

			byte[] buffer = new byte[(int) segment.getSegmentSize()];
			raf.read(buffer, 0, (int) segment.getSegmentSize());

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buffer, 0, buffer.length);
			byte[] md5 = md.digest();
			// The checksum goes into both the standalone segment and the copy inside nodeInfo,
			// because the request sends the whole node; these reassignments replace the instance
			// fields.
			segment = segment.toBuilder().setMd5(ByteString.copyFrom(md5)).build();
			nodeInfo = nodeInfo.toBuilder().setSegments(nodeIdx, segment).build();
			put.setEvnode(nodeInfo);
			put.setSegmentNodeidx(nodeIdx);
			put.setContents(ByteString.copyFrom(buffer));

			// Serialised once outside the loop so every retry posts identical bytes without
			// re-reading the file.
			byte[] putbytes = put.build().toByteArray();
			RequestBody body = RequestBody.create(EVConfig.PBSTREAM, putbytes);
			int times = 0;
			// Replies with a code other than 1 are retried at once with no delay; an IOException
			// from execute leaves the loop and reaches the catch block, which sets -4.
			while (times < EVConfig.RETRY_TIMES) {
				Request request = new Request.Builder()
						.url(url + "/fbs/poc/pbput.do?nodeuuid=" + nodeuuid).post(body)
						.build();

				Response response = PureOkHttpExecutor.client.newCall(request).execute();
				String result = response.body().string();
				JsonPBUtil.json2PB(result, resp);
				if (resp.getRetCode() == 1) {
					break;
				} else {
					times++;
					log.debug(
							"requestnodeuuid={},requestsegmentuuid={},response={},error={},status={},times={},result={}",
							nodeuuid, segmentuuid, resp.getRetCode(), resp.getRetMsg(), response.code(), times,
							result);
				}
			}
			log.info("[EVFS] endupload,nodeuuid={},segmentuuid={} upload success! 耗时{}毫秒", nodeuuid, segmentuuid,
					(System.currentTimeMillis() - start));
		} catch (Exception e) {
			// Any failure here, such as a missing file, a read error, or a network or parse error,
			// yields -4, which is not 1, so the loops in UploadService.sync and UploadTask retry
			// with a fresh instance.
			resp.setRetCode(-4);
			log.error("error in upload part nodeuuid={},segmentuuid={},耗时[{}]毫秒,error={},retry={}",nodeuuid, segmentuuid, 
					(System.currentTimeMillis() - start),e.getMessage(),retry);
		}

		return resp;
	}
	
	public SegmentPutService(CryptoUtil evclient, PocEvfs.EVNode nodeInfo, PocEvfs.EVSegment segment, UploadParamter uploadParamter,
			int nodeIdx, int retry) {
		super();
		this.evclient = evclient;
		this.nodeInfo = nodeInfo;
		this.segment = segment;
		this.uploadParamter = uploadParamter;
		this.nodeIdx = nodeIdx;
		this.retry = retry;
	}
}
