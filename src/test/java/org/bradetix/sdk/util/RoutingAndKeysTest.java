/*
 * Checks routing on HashVirtualNode's ring and the layout of RollingKeyHelper's rolling key.
 * HashVirtualNode keeps static state, so each ring test removes the nodes it added and leaves only
 * node a behind.
 */
package org.bradetix.sdk.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.mcore.crypto.util.BytesHelper;
import org.junit.jupiter.api.Test;

class RoutingAndKeysTest {
	@Test
	void ringRoutesWrapsAroundAndForgetsRemovedNodes() {
		ConcurrentHashMap<String, String> nodes = new ConcurrentHashMap<>();
		nodes.put("a", "http://127.0.0.1:8001");
		HashVirtualNode.init(nodes);
		// with one node every key, including those past the ring's last point, routes to it
		for (int i = 0; i < 200; i++) {
			assertEquals("http://127.0.0.1:8001", HashVirtualNode.getServer("key" + i));
		}
		// With b added, the 200 keys are expected to split between both servers.
		HashVirtualNode.addNode("b", "http://127.0.0.1:8002");
		Set<String> servers = new HashSet<>();
		for (int i = 0; i < 200; i++) {
			servers.add(HashVirtualNode.getServer("key" + i));
		}
		assertEquals(Set.of("http://127.0.0.1:8001", "http://127.0.0.1:8002"), servers);
		// After removal, keys that had moved to b must route back to a, so no point of b may stay
		// on the ring.
		HashVirtualNode.removeNode("b", "http://127.0.0.1:8002");
		for (int i = 0; i < 200; i++) {
			assertEquals("http://127.0.0.1:8001", HashVirtualNode.getServer("key" + i));
		}
	}

	@Test
	void ringChangesWaitWhileALookupHoldsTheRing() throws Exception {
		// addNode runs in another thread so that it can be seen waiting on the lock this thread
		// holds.
		Thread adder = new Thread(() -> HashVirtualNode.addNode("c", "http://127.0.0.1:8003"));
		try {
			// getServer holds the class lock while it walks the ring
			synchronized (HashVirtualNode.class) {
				adder.start();
				adder.join(500);
				// After 500 ms the adder must be BLOCKED, which shows that addNode takes the same
				// class lock.
				assertEquals(Thread.State.BLOCKED, adder.getState());
			}
		} finally {
			// Joining without a timeout waits for addNode to finish once the lock is released, so
			// removeNode can then undo it.
			adder.join();
			HashVirtualNode.removeNode("c", "http://127.0.0.1:8003");
		}
	}

	@Test
	void rollingKeyIsHourPrefixAndOrigin() {
		byte[] origin = { 1, 2, 3 };
		// The counter is read both before and after the call, so the test still passes if the key
		// is made just as the counter changes.
		long before = System.currentTimeMillis() / RollingKeyHelper.TIME_KEY_BASE;
		byte[] key = RollingKeyHelper.toRollingKey(origin);
		long after = System.currentTimeMillis() / RollingKeyHelper.TIME_KEY_BASE;
		// The first 4 bytes must be the counter in the big-endian form intToBytes writes, and the
		// rest must be the origin unchanged.
		byte[] prefix = Arrays.copyOfRange(key, 0, 4);
		assertTrue(Arrays.equals(BytesHelper.intToBytes((int) before), prefix)
				|| Arrays.equals(BytesHelper.intToBytes((int) after), prefix));
		assertArrayEquals(origin, Arrays.copyOfRange(key, 4, key.length));
	}
}
