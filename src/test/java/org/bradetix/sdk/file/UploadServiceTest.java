package org.bradetix.sdk.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.bradetix.EVConfig;
import org.bradetix.entity.UploadParamter;
import org.bradetix.entity.UploadResult;
import org.bradetix.evfs.node.StorageNode;
import org.bradetix.examples.UploadExample;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadServiceTest {
	@TempDir
	static File dir;

	static HttpServer node;

	static File nodeFolder;

	static File upFile;

	/**
	 * The size is not a whole number of 512-byte sectors, so the stored file must end exactly
	 * where the data ends, not at the padded allocation.
	 */
	static byte[] contents = new byte[2 * 1024 * 1024 + 777];

	@BeforeAll
	static void startNode() throws Exception {
		nodeFolder = new File(dir, "node");
		// Port 0 lets the system choose a free port, which pointAt reads back from the server
		// address.
		node = StorageNode.start(0, nodeFolder);
		// A fixed seed gives the same contents on every run.
		new Random(7).nextBytes(contents);
		upFile = new File(dir, "upload.bin");
		Files.write(upFile.toPath(), contents);
	}

	@AfterAll
	static void stopNode() {
		node.stop(0);
	}

	static void pointAt(HttpServer server) {
		EVConfig.hostportUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	void syncUploadArrivesWhole() throws Exception {
		pointAt(node);
		UploadResult result = UploadService.sync(UploadExample.paramter(upFile));
		// Status "1" with message "ok" is the expected result once every segment has been
		// accepted.
		assertEquals("1", result.getStatus());
		assertEquals("ok", result.getMsg());
		// StorageNode names the file by the node uuid in hex, which the result's nodeuuid must
		// match to find it.
		assertArrayEquals(contents, Files.readAllBytes(new File(nodeFolder, result.getNodeuuid()).toPath()));
	}

	@Test
	void asyncUploadArrivesWhole() throws Exception {
		pointAt(node);
		UploadTask.start(2);
		UploadResult result = UploadService.async(UploadExample.paramter(upFile));
		File stored = new File(nodeFolder, result.getNodeuuid());
		// async may return before the node holds every byte, so this polls for up to 300 × 100 ms
		// = 30 s until the file has the full length and the same bytes.
		for (int i = 0; i < 300 && !(stored.length() == contents.length
				&& Arrays.equals(contents, Files.readAllBytes(stored.toPath()))); i++) {
			Thread.sleep(100);
		}
		// Asserting after the loop gives a clear failure if the 30 s ran out.
		assertArrayEquals(contents, Files.readAllBytes(stored.toPath()));
	}

	@Test
	void refusedSegmentIsSentAgainByBothRetryLoops() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This server answers every segment with retCode 0 instead of the 1 that StorageNode gives
		// on success, so every attempt fails and the whole retry budget is spent.
		busy.createContext("/fbs/poc/pbput.do", exchange -> {
			requests.incrementAndGet();
			exchange.getRequestBody().readAllBytes();
			byte[] json = "{\"retCode\":0,\"retMsg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		busy.start();
		try {
			pointAt(busy);
			// The short text fits in one segment, so the request count comes from retries alone.
			File small = new File(dir, "small.txt");
			Files.write(small.toPath(), "one segment".getBytes(StandardCharsets.UTF_8));
			UploadResult result = UploadService.sync(UploadExample.paramter(small));
			// Two nested retry loops, each making RETRY_TIMES attempts, should send the one
			// segment RETRY_TIMES squared times; were RETRY_TIMES 3, that would be 9 requests.
			assertEquals(EVConfig.RETRY_TIMES * EVConfig.RETRY_TIMES, requests.get());
			assertEquals("0", result.getStatus());
		} finally {
			busy.stop(0);
		}
	}

	@Test
	void missingFileEndsSubmitWithMinusFour() throws Exception {
		pointAt(node);
		UploadParamter uploadParamter = UploadExample.paramter(new File(dir, "missing.bin"));
		PocEvfs.EVSegment segment = PocEvfs.EVSegment.newBuilder().setSegmentSize(10).build();
		PocEvfs.EVNode nodeInfo = PocEvfs.EVNode.newBuilder().addSegments(segment).build();
		// SegmentPutService is built directly with a one-segment node and a null first argument,
		// and submit must report -4 for the unreadable file rather than throw.
		assertEquals(-4, new SegmentPutService(null, nodeInfo, segment, uploadParamter, 0, 0).submit().getRetCode());
	}

	@Test
	void segmentsPastTwoGibibytesKeepTheirOffsets() throws Exception {
		File big = new File(dir, "big.bin");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// setLength makes a 3 GiB file without writing its bytes.
			raf.setLength(3L * 1024 * 1024 * 1024);
		}
		UploadParamter uploadParamter = UploadExample.paramter(big);
		// the layout is made by the private upload step that sync and async both begin with
		Method upload = UploadService.class.getDeclaredMethod("upload", UploadParamter.class);
		upload.setAccessible(true);
		// The null target works only because upload is static; the call fills in the node info on
		// uploadParamter.
		upload.invoke(null, uploadParamter);
		PocEvfs.EVSegment last = uploadParamter.getNodeinfo().getSegments(uploadParamter.getNodeinfo().getSegmentsCount() - 1);
		// Offsets above Integer.MAX_VALUE must stay exact as longs: the last segment ends at the
		// end of the file, so it starts at 3 GiB minus MAX_SEGMENT_SIZE.
		assertEquals(big.length() - EVConfig.MAX_SEGMENT_SIZE, last.getBytesOffset());
		assertEquals(EVConfig.MAX_SEGMENT_SIZE, last.getSegmentSize());
	}

	@Test
	void sliceLayoutIsWholeSectors() {
		// An empty file still gets one slice, of size zero.
		assertSlices(0, 1, 0);
		assertSlices(EVConfig.MAX_SEGMENT_SIZE, 1, EVConfig.MAX_SEGMENT_SIZE);
		// 1 MiB + 1 takes two slices of ceil(1048577 / 512 / 2) = 1025 sectors
		assertSlices(EVConfig.MAX_SEGMENT_SIZE + 1, 2, 1025 * 512);
	}

	/**
	 * setSclie must return the segment size, set the slice count and set allocSize to segment size
	 * times slices, which can exceed the file size.
	 */
	static void assertSlices(long fileSize, int slices, long segmentSize) {
		PocEvfs.EVNode.Builder nodeInfo = PocEvfs.EVNode.newBuilder().setNodeSize(fileSize);
		assertEquals(segmentSize, UploadService.setSclie(nodeInfo));
		assertEquals(slices, nodeInfo.getSlices());
		assertEquals(segmentSize * slices, nodeInfo.getAllocSize());
	}
}
