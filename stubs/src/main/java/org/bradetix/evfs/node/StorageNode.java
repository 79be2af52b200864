package org.bradetix.evfs.node;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.google.protobuf.util.JsonFormat;

import lombok.extern.slf4j.Slf4j;

import org.bradetix.mcore.actuators.evfs.gens.PocAction;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;

/**
 * Stand-in for an EVFS storage node: a small HTTP server on 127.0.0.1.
 * POST /fbs/poc/pbput.do takes a ReqPutSegment, checks its contents against the segment's md5 and
 * writes them at the segment's offset into the file named by the node uuid in hex, so the folder
 * holds each uploaded file whole. POST /fbs/eva/pbupl.do stores its body under its SHA-256 in hex.
 * Both answer a RespPutSegment as JSON: retCode 1, or a negative code with retMsg.
 * Usage: StorageNode PORT FOLDER
 */
@Slf4j
public class StorageNode {
	interface Store {
		PocAction.RespPutSegment.Builder store(byte[] body) throws Exception;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		log.info("EVFS node stand-in on http://127.0.0.1:{}, storing in {}", server.getAddress().getPort(), args[1]);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fbs/poc/pbput.do", exchange -> answer(exchange, body -> putSegment(body, folder)));
		server.createContext("/fbs/eva/pbupl.do", exchange -> answer(exchange, body -> {
			Files.write(new File(folder, Numeric.toHexStringNoPrefix(Hash.sha256(body))).toPath(), body);
			return PocAction.RespPutSegment.newBuilder().setRetCode(1);
		}));
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server;
	}

	static PocAction.RespPutSegment.Builder putSegment(byte[] body, File folder) throws Exception {
		PocAction.ReqPutSegment req = PocAction.ReqPutSegment.parseFrom(body);
		PocEvfs.EVSegment segment = req.getEvnode().getSegments(req.getSegmentNodeidx());
		byte[] contents = req.getContents().toByteArray();
		if (!Arrays.equals(MessageDigest.getInstance("MD5").digest(contents), segment.getMd5().toByteArray())) {
			return PocAction.RespPutSegment.newBuilder().setRetCode(-2).setRetMsg("md5 mismatch");
		}
		File file = new File(folder, Numeric.toHexStringNoPrefix(req.getEvnode().getNodeUuid().toByteArray()));
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(segment.getBytesOffset());
			raf.write(contents);
		}
		log.info("stored segment {} of {} ({} bytes)", req.getSegmentNodeidx(), file.getName(), contents.length);
		return PocAction.RespPutSegment.newBuilder().setRetCode(1);
	}

	static void answer(HttpExchange exchange, Store store) throws IOException {
		PocAction.RespPutSegment.Builder resp;
		try {
			resp = store.store(exchange.getRequestBody().readAllBytes());
		} catch (Exception e) {
			resp = PocAction.RespPutSegment.newBuilder().setRetCode(-1).setRetMsg(String.valueOf(e.getMessage()));
		}
		byte[] json = JsonFormat.printer().print(resp).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, json.length);
		exchange.getResponseBody().write(json);
		exchange.close();
	}
}
