/*
 * Starts a StorageNode over a temp folder on the first free HTTP port from 8000 upward. It sends a
 * payload with SyncRunner to the matching tcp address and checks that the node saved it under the
 * hex SHA-256 of the payload.
 */
package org.bradetix.mcore.actuators.evfs.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.bradetix.evfs.node.StorageNode;
import org.bradetix.sdk.util.PureOkHttpExecutor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;

class SyncRunnerTest {
	@Test
	void payloadArrivesAtTheNodeOnItsHttpPort(@TempDir File folder) throws Exception {
		// SyncRunner turns tcp port 51xx into http port 80xx
		HttpServer node = null;
		int xx = 0;
		// xx is incremented after every attempt, including the one that succeeded, so the bound
		// port's offset is xx - 1.
		for (; node == null && xx < 100; xx++) {
			try {
				node = StorageNode.start(8000 + xx, folder);
			} catch (IOException portTaken) {
			}
		}
		try {
			byte[] payload = "sync me".getBytes(StandardCharsets.UTF_8);
			// %02d keeps the offset two digits wide for 0 to 99, so offset 3 gives port 5103 for
			// the node on 8003.
			new SyncRunner(PureOkHttpExecutor.client, payload, String.format("tcp://127.0.0.1:51%02d", xx - 1)).run();
			File stored = new File(folder, Numeric.toHexStringNoPrefix(Hash.sha256(payload)));
			assertArrayEquals(payload, Files.readAllBytes(stored.toPath()));
		} finally {
			node.stop(0);
		}
	}
}
