/*
 * Runs the background side of asynchronous uploads. start creates a worker pool and a polling
 * thread that takes prepared UploadParamter objects from uplodQueue, which UploadService.async
 * fills, and submits one task per slice. Each task retries SegmentPutService the way
 * UploadService.sync does, but nothing waits for the results.
 */
package org.bradetix.sdk.file;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.felix.ipojo.annotations.Validate;
import org.bradetix.EVConfig;
import org.bradetix.entity.UploadParamter;
import org.bradetix.mcore.actuators.evfs.gens.PocAction;
import org.bradetix.sdk.util.NoDuplicateQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadTask {
	private static final Logger log = LoggerFactory.getLogger(UploadTask.class);

	/**
	 * Null until start runs; entries offered to the queue before then wait there, since the
	 * polling thread also starts in start.
	 */
	public static ForkJoinPool exec;

	// 写入节点文件列表
	public static NoDuplicateQueue<UploadParamter> uplodQueue = new NoDuplicateQueue<>(1000);

	@Validate
	public static void start(int count) {
		exec = new ForkJoinPool(count);
		log.info("[上传] 启动....");
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// The timed poll makes an empty queue loop once a second; the loop has no
						// exit, and an interrupt is printed and then ignored.
						UploadParamter uploadParamter = uplodQueue.poll(1000, TimeUnit.MILLISECONDS);
						if (uploadParamter != null) {
							// 分线程提交任务
							for (int i = 0; i < uploadParamter.getNodeinfo().getSlices(); i++) {
								final int nodeIdx = i;
								// One task per slice. Its result is never collected: a failed reply
								// appears only in the debug log, an exception in the error log.
								FutureTask<PocAction.RespPutSegment.Builder> futureTask = new FutureTask<PocAction.RespPutSegment.Builder>(
										new Callable<PocAction.RespPutSegment.Builder>() {
											public PocAction.RespPutSegment.Builder call() throws Exception {
												int retry = 0;
												// 默认没有执行成功
												PocAction.RespPutSegment.Builder resp = PocAction.RespPutSegment
														.newBuilder();
												// The same nested retry as in sync: each attempt
												// builds a new service from the shared node builder,
												// and submit itself posts up to RETRY_TIMES times.
												while (retry < EVConfig.RETRY_TIMES) {
													resp = new SegmentPutService(uploadParamter.getEvClient(),
															uploadParamter.getNodeinfo().build(),
															uploadParamter.getNodeinfo().getSegmentsBuilder(nodeIdx)
																	.build(),
															uploadParamter, nodeIdx, uploadParamter.getRetry())
																	.submit();
													if (resp.getRetCode() == 1) {
														break;
													} else {
														retry++;
														// The uuids are computed only on this failure path,
														// for the log line.
														String nodeuuid = uploadParamter.getEvClient().bytesToHexStr(
																uploadParamter.getNodeinfo().getNodeUuid()
																		.toByteArray());
														String segmentuuid = uploadParamter.getEvClient()
																.bytesToHexStr(uploadParamter.getNodeinfo()
																		.getSegmentsBuilder(nodeIdx).build()
																		.getSegmentUuid().toByteArray());
														log.debug(
																"retryupload nodeuuid={},retrysegmentuuid={},response={},error={},retry={}",
																nodeuuid, segmentuuid, resp.getRetCode(),
																resp.getRetMsg(), retry);
													}
												}

												return resp;
											}
										}) {
									@Override
									protected void done() {
										try {
											get();
										} catch (Exception e) {
											log.error("error upload slice nodeIdx={}", nodeIdx, e);
										}
									}
								};
								// Submitted to this class's own pool, separate from
								// UploadService.exec.
								exec.submit(futureTask);
							}
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}
}
