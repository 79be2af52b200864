/*
 * Splits a local file into sector-aligned segments, derives a node uuid and per-segment uuids, and
 * uploads the segments either inline or through a queue. upload fills an EVNode builder with
 * sizes, offsets and uuids and stores it on the UploadParamter. sync then runs one task per
 * segment on the shared pool and waits for them, while async hands the prepared parameter to
 * UploadTask's queue and returns at once. sync sets status "0" when the summed reply codes do not
 * match the segment count or an exception escapes.
 */
package org.bradetix.sdk.file;

import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bradetix.EVConfig;
import org.bradetix.entity.UploadParamter;
import org.bradetix.entity.UploadResult;
import org.bradetix.mcore.actuators.evfs.gens.PocAction;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.crypto.util.BytesHelper;
import org.bradetix.sdk.util.CryptoUtil;
import org.bradetix.sdk.util.RollingKeyHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadService {
    private static final Logger log = LoggerFactory.getLogger(UploadService.class);
    /**
     * Shared by every sync call; start swaps in a pool of a different size, and tasks submitted
     * afterwards go to the new pool.
     */
    public static ForkJoinPool exec = new ForkJoinPool(10);


    public static void start(int threadcount){
        exec = new ForkJoinPool(threadcount);
    }

    //异步
    public static UploadResult async(UploadParamter uploadParamter) {

        UploadResult uploadResult=new UploadResult();

        try {
            upload(uploadParamter);

            String nodeuuid = CryptoUtil.bytesToHexStr(uploadParamter.getNodeinfo().getNodeUuid().toByteArray());

            uploadResult.setNodeuuid(nodeuuid);
            uploadResult.setMsg("ok");
            uploadResult.setStatus("1");
            // Queued only after upload has stored the node builder, because the queue consumer
            // reads the slice count and segments from it.
            UploadTask.uplodQueue.offer(uploadParamter, nodeuuid);
        } catch (Exception e) {
            log.error("error upload upfile={},{}", uploadParamter.getUpFile().getName(), e);
        }
        return uploadResult;
    }

    //同步
    public static UploadResult sync(UploadParamter uploadParamter) {

        UploadResult uploadResult=new UploadResult();

        long start = System.currentTimeMillis();
        try {
            upload(uploadParamter);
            String nodeuuid = CryptoUtil.bytesToHexStr(uploadParamter.getNodeinfo().getNodeUuid().toByteArray());

            uploadResult.setNodeuuid(nodeuuid);
            uploadResult.setMsg("ok");
            uploadResult.setStatus("1");

            log.debug("[EVFS] startupload={}", nodeuuid);

            //////////////////////////////////
            // 分线程提交任务
            ////////////////////////////////
            Map<String, FutureTask<Map<String, Integer>>> futureTaskList = new HashMap<String, FutureTask<Map<String, Integer>>>();
            // One FutureTask per slice, keyed by segment uuid. Each task makes up to RETRY_TIMES
            // SegmentPutService attempts, and each attempt itself posts up to RETRY_TIMES times,
            // so with RETRY_TIMES of 3 a segment may see 9 POSTs.
            for ( int i = 0; i < uploadParamter.getNodeinfo().getSlices(); i++) {
				final int nodeIdx = i;
                String segmentuuid = uploadParamter.getEvClient().bytesToHexStr(uploadParamter.getNodeinfo().getSegmentsBuilder(nodeIdx).build()
                        .getSegmentUuid().toByteArray());

                FutureTask<Map<String, Integer>> futureTask = new FutureTask<Map<String, Integer>>(
                        new Callable<Map<String, Integer>>() {
                            public Map<String, Integer> call() throws Exception {
                                int retry = 0;
                                // 默认没有执行成功
                                PocAction.RespPutSegment.Builder resp = PocAction.RespPutSegment.newBuilder();
                                while (retry < EVConfig.RETRY_TIMES) {
                                    // A fresh service per attempt, built from the shared node
                                    // builder, so each attempt re-reads the file and recomputes
                                    // the MD5.
                                    resp = new SegmentPutService(uploadParamter.getEvClient(),
                                            uploadParamter.getNodeinfo().build(),
                                            uploadParamter.getNodeinfo().getSegmentsBuilder(nodeIdx).build(),
                                            uploadParamter, nodeIdx, uploadParamter.getRetry()).submit();
                                    if (resp.getRetCode() == 1) {
                                        break;
                                    } else {
                                        retry++;
                                        log.debug("retryupload nodeuuid={},segmentuuid={},response={},error={},retry={}",
                                                nodeuuid, segmentuuid, resp.getRetCode(), resp.getRetMsg(), retry);
                                    }
                                }

                                Map<String, Integer> result = new HashMap<String, Integer>();
                                // The last reply's code is reported whether or not it succeeded,
                                // so the caller can detect failure by summing.
                                result.put(segmentuuid, resp.getRetCode());
                                return result;
                            }
                        });
                futureTaskList.put(segmentuuid, futureTask);
                exec.submit(futureTask);
            }
            int num = 0;
            for (String key : futureTaskList.keySet()) {
                try {
                    // Waits at most 5 seconds per task, counted from the start of that wait, so
                    // the total can reach 5 seconds times the segment count. A timed-out task adds
                    // nothing to num and keeps running in the pool. An ExecutionException is not
                    // caught here and fails the whole call through the outer catch.
                    Map<String, Integer> result = futureTaskList.get(key).get(5, TimeUnit.SECONDS);
                    for (String segmentuuid : result.keySet()) {
                        log.debug("taskresult success uploadnodeuuid={},segmentuuid={},result={}", nodeuuid, segmentuuid,
                                result.get(segmentuuid));
                        num += result.get(segmentuuid);
                    }
                } catch (TimeoutException e) {
                    log.error("taskresult timeout uploadnodeuuid={},segmentuuid={}", nodeuuid, key);
                }
            }
            // num is the sum of return codes. When every segment returns 1, the sum equals the
            // segment count; otherwise the upload is logged and returned as a failure.
            if (uploadParamter.getNodeinfo().getSegmentsCount() == num && num > 0) {
                log.debug("[EVFS] endupload={},耗时{}毫秒", nodeuuid,
                        (System.currentTimeMillis() - start));
            } else {
                log.error("[EVFS] endupload={},pbget fail", nodeuuid);
                uploadResult.setMsg("pbget fail");
                uploadResult.setStatus("0");
            }
        } catch (Exception e) {
            log.error("error upload upfile={},{}", uploadParamter.getUpFile().getName(), e);
            uploadResult.setMsg("error upload");
            uploadResult.setStatus("0");
        }
        return uploadResult;
    }

    /**
     * Builds the node. muuid is the domain address bytes, then the caller's address, the nonce as
     * an int and the salt as a long; its SHA-256, passed through RollingKeyHelper, becomes the
     * node uuid. The salt is the current time in milliseconds times 10000 plus the nonce, so
     * identical inputs in different milliseconds give different uuids.
     */
    private static void upload(UploadParamter uploadParamter) {
        ByteString domainAddress = ByteString
                .copyFrom(CryptoUtil.hexStrToBytes(uploadParamter.getDomainAddr().replaceFirst("0x", "")));
        byte[] muuid = BytesHelper.appendBytes(domainAddress.toByteArray(), uploadParamter.getAddress());
        muuid = BytesHelper.appendBytes(muuid, BytesHelper.intToBytes(uploadParamter.getNonce()));
        long salt = System.currentTimeMillis() * 10000L + (uploadParamter.getNonce());

        muuid = BytesHelper.appendBytes(muuid, BytesHelper.longToBytes(salt));
        byte[] nodeAddr = CryptoUtil.crypto.fastSha256(muuid);
        nodeAddr = RollingKeyHelper.toRollingKey(nodeAddr);

        PocEvfs.EVNode.Builder nodeInfo = PocEvfs.EVNode.newBuilder();
        nodeInfo.setNodeSize(uploadParamter.getUpFile().length()).setNodeUuid(ByteString.copyFrom(nodeAddr))
                .setPermissions(EVConfig.BS_EVNODE_PERMISSION).setDomainAddress(domainAddress)
                .setNodeName(ByteString.copyFrom(uploadParamter.getUpFile().getName(), StandardCharsets.UTF_8))
                .setSalts(salt).setExtDesc(ByteString.copyFrom(uploadParamter.getDesc(), StandardCharsets.UTF_8))
                .setReplicas(uploadParamter.getRepliaCount());

        // Must run before the segment loop: setSclie sets slices and allocSize on the builder and
        // returns the per-segment size used for the offsets below.
        uploadParamter.setSegmentSize(setSclie(nodeInfo));
        // 逐个分片生成段信息
        for (int i = 0; i < nodeInfo.getSlices(); i++) {
            PocEvfs.EVSegment.Builder segment = PocEvfs.EVSegment.newBuilder();
            // Hashes the rolled node uuid together with the index, so each segment's uuid derives
            // from its node and position.
            byte[] segmentuuid = CryptoUtil.crypto.fastSha256(BytesHelper.appendBytes(nodeAddr, BytesHelper.intToBytes(i)));
            long offset = i * uploadParamter.getSegmentSize();
            // With a segment size of 896 and a 2500-byte file, indices 0 to 2 get offsets 0, 896
            // and 1792 and sizes 896, 896 and 708; allocSize stays 896 even for the short last
            // segment.
            int segmentsize = (int) Math.min(uploadParamter.getSegmentSize().intValue(), nodeInfo.getNodeSize() - offset);
            segment.setAllocSize(uploadParamter.getSegmentSize().intValue()).setBytesOffset(offset).setNodeIdx(i)
                    .setSegmentUuid(
                            ByteString.copyFrom(RollingKeyHelper.toRollingKey(segmentuuid)))
                    .setSegmentSize(segmentsize);
            nodeInfo.addSegments(segment);
        }

        uploadParamter.setNodeinfo(nodeInfo);

        if (EVConfig.SIGN_TYPE) {
            // 对节点UUID签名
            CryptoUtil.crypto.sign(uploadParamter.getPriKey(), nodeInfo.getNodeUuid().toByteArray());
        }
    }

    /**
     * Starts with ceil(size / MAX_SEGMENT_SIZE) slices (1 when the file fits), rounds each segment
     * up to whole sectors, and grows the slice count until the slices cover the file. For
     * MAX_SEGMENT_SIZE 1000 and SECTOR_BYTE_SIZE 64, a 2500-byte file gives 3 slices,
     * ceil(2500/64/3) = 14 sectors, a segment size of 896 and an allocSize of 2688, so the loop
     * adds nothing.
     */
    public static long setSclie(PocEvfs.EVNode.Builder nodeInfo) {
        long file_size = nodeInfo.getNodeSize();
        int slice = 1;
        if (file_size > EVConfig.MAX_SEGMENT_SIZE) {
            slice = (int) Math.ceil((1.0 * file_size) / EVConfig.MAX_SEGMENT_SIZE);
        }

        long segment_sector_count = (long) Math.ceil((1.0 * file_size) / EVConfig.SECTOR_BYTE_SIZE / slice);
        log.debug("segment_sector_count=" + segment_sector_count);

        long segment_size = segment_sector_count * EVConfig.SECTOR_BYTE_SIZE;
        long alloc_size = segment_size * slice;
        log.debug("slice:" + slice + ",alloc_size=" + alloc_size + ",nodesize=" + file_size + ",segment_size="
                + segment_size);
        // Adds whole segments until slices times segment size reaches the file size.
        while (alloc_size < file_size) {
            slice = slice + 1;
            alloc_size = segment_size * slice;
            log.debug("increase slice:" + slice + ",alloc_size=" + alloc_size + ",nodesize=" + file_size);
        }
        nodeInfo.setSlices(slice);
        nodeInfo.setAllocSize(alloc_size);
        return segment_size;

    }

    /**
     * Repeats the slicing arithmetic for a 4096-byte node; it only writes the intermediate values
     * to the debug log and changes no state.
     */
    public static void main(String[] args) {
        int nodesize = 4096;
        int slice = 1;
        if (nodesize > EVConfig.MAX_SEGMENT_SIZE) {
            slice = (int) Math.ceil((1.0 * nodesize) / EVConfig.MAX_SEGMENT_SIZE);
        }

        long segment_sector_count = (long) Math.ceil((1.0 * nodesize) / EVConfig.SECTOR_BYTE_SIZE / slice);
        log.debug("segment_sector_count=" + segment_sector_count);

        long segment_size = segment_sector_count * EVConfig.SECTOR_BYTE_SIZE;
        long alloc_size = segment_size * slice;

        log.debug("slice:" + slice + ",alloc_size=" + alloc_size + ",nodesize=" + nodesize + ",segment_size="
                + segment_size);
        while (alloc_size < nodesize) {
            slice = slice + 1;
            alloc_size = segment_size * slice;
            log.debug("increase slice:" + slice + ",alloc_size=" + alloc_size + ",nodesize=" + nodesize);
        }
    }

}
