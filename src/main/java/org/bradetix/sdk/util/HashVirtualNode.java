/*
 * Picks a server address for a string key by consistent hashing. Each real node's address is
 * placed on a ring at five points, hashed from the address plus "&&VN" and an index, and kept in a
 * sorted map. getServer hashes the key and takes the first point at or after that hash, wrapping
 * to the lowest point. The public methods are synchronized on the class and share two static maps,
 * so a node can be added or removed between lookups. init or addNode must put at least one point
 * on the ring before getServer is called.
 */
package org.bradetix.sdk.util;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashVirtualNode {

	private static final Logger log = LoggerFactory.getLogger(HashVirtualNode.class);

	/**
	 * Maps node id to address. init replaces this reference with the caller's own map, so later
	 * adds and removes change that map.
	 */
	private static ConcurrentHashMap<String, String> realNodes = new ConcurrentHashMap<String, String>();

	/**
	 * The ring maps each point's hash to its virtual node name. Two names with the same hash keep
	 * only the last one put.
	 */
	private static TreeMap<Long, String> virtualNodes = new TreeMap<>();

	// 虚拟节点数量
	private static final int VIRTUAL_NODES = 5;

	/**
	 * Adds points for every entry but never clears the ring, so points from an earlier init stay.
	 */
	public static synchronized void init(ConcurrentHashMap<String, String> node) {
		realNodes = node;
		for (String key : realNodes.keySet()) {
			for (int i = 0; i < VIRTUAL_NODES; i++) {
				String virtualNodeName = realNodes.get(key) + "&&VN" + String.valueOf(i);
				long hash = getHash(virtualNodeName);
				virtualNodes.put(hash, virtualNodeName);
			}
		}
	}

	// 添加节点
	public static synchronized void addNode(String key, String value) {
		// A duplicate key is ignored, even when its address differs.
		if (!realNodes.containsKey(key)) {
			realNodes.put(key, value);
			System.out.println("真实节点[" + key + "] 上线添加");
			for (int i = 0; i < VIRTUAL_NODES; i++) {
				String virtualNode = value + "&&VN" + i;
				long hash = getHash(virtualNode);
				virtualNodes.put(hash, virtualNode);
			}
		}
	}

	// 移除节点
	public static synchronized void removeNode(String key, String value) {
		// The points to drop are rebuilt from the given value, so it must be the address the key
		// was added with.
		if (realNodes.containsKey(key)) {
			realNodes.remove(key);
			for (int i = 0; i < VIRTUAL_NODES; i++) {
				String virtualNode = value + "&&VN" + i;
				long hash = getHash(virtualNode);
				virtualNodes.remove(hash);
			}
		}
	}

	// FNV1_32_HASH算法
	private static int getHash(String input) {
		final int p = 16777619;
		int hash = (int) 2166136261L;
		for (int idx = 0, num = input.length(); idx < num; ++idx)
			hash = (hash ^ input.charAt(idx)) * p;
		hash += hash << 13;
		hash ^= hash >> 7;
		hash += hash << 3;
		hash ^= hash >> 17;
		hash += hash << 5;

		// 如果算出来的值为负数则取其绝对值
		if (hash < 0) {
			hash = Math.abs(hash);
		}
		return hash;
	}

	// 取节点
	public static synchronized String getServer(String node) {
		// The int hash is widened to long to match the ring's keys.
		long hash = getHash(node);
		// 得到大于等于该Hash值的一个map
		SortedMap<Long, String> sortedMap = virtualNodes.tailMap(hash);
		// 第一个Key就是顺时针过去离node最近的那个节点
		String value;

		// tailMap is empty when the hash is above every point. With points 100, 500 and 900, a
		// hash of 950 wraps to 100, while a hash of 300 lands on 500.
		if (sortedMap == null || sortedMap.isEmpty()) {
			value = virtualNodes.firstEntry().getValue();
		} else {
			value = sortedMap.get(sortedMap.firstKey());
		}
		// Cuts the "&&VN" suffix to return the real address.
		return value.substring(0, value.indexOf("&&"));
	}

	public static void main(String[] args) {

		// 添加真实节点
		ConcurrentHashMap<String, String> nodes = new ConcurrentHashMap<String, String>();
		nodes.put("c0", "http://192.168.0.10:8000");
		nodes.put("c1", "http://192.168.0.11:8000");
		nodes.put("c2", "http://192.168.0.12:8000");
		nodes.put("c3", "http://192.168.0.13:8000");
		nodes.put("c4", "http://192.168.0.14:8000");

		// 初始化虚拟节点
		HashVirtualNode.init(nodes);

		// 模拟用户信息
		String uuid[] = {
				"0006f350a1cc1c334b19e54d0241a903f1888a264ff5f3323d249dac0730536cddcdfe44",
				"0006f3502d69dd143191481d8e1c66a3a677730e07273d2039621a15d64a9ed215722a42",
				"0006f350ccaca4407eb2f366ab8397e5cd5b42822fff1274bd53846b31011c318541da98",
				"0006f351cf945875b4188d96a15c302e32a7046471462b7e5d4c3559bb8019006b2c42e4",
				"0006f351e00a3689377c53078d4f727706fcf2e75dcc422d8a31fb0695cdad83132c0741",
				"0006f3511665486ca3af4d67bc0e85b1b0d088e77248dcd3dd88266baa3255cc077fbd5a",
				"0006f3511665486ca3af4d67bc0e85b1b0d088e77248dcd3dd88266baa3255cc077fbd5a",
				"0006f3511665486ca3af4d67bc0e85b1b0d088e77248dcd3dd88266baa3255cc077fbd5a",
				"0006f35319e686d9af2d24abf9459c5622448d4f416d2fa7d597a0587bf6b5d77c7e64cd",
				"0006f35339918604d55b3a5f3e52174dc36e671954cae0ce7b501c7596e664b74bdcfa54",
				"0006f353dba8d5005718a08032b2f48c97e14e6db6643116a901f2c8bb8eac15c3fb7ba1", };

		// 每个user路由到对应的服务端
		for (int i = 0; i < uuid.length; i++) {
			// Even steps add a node. At steps 0 and 10, which are also multiples of 5, that node
			// is removed at once. At step 5 no h5 exists, so nothing is removed.
			if (i % 2 == 0)
				addNode("h" + i, "http://192.168.0.14" + i + ":8000");
			if (i % 5 == 0) {
				removeNode("h" + i, "http://192.168.0.14" + i + ":8000");
			}
			// The index is appended to each key, so the repeated ids hash apart.
			System.out.println("[" + uuid[i] + "]的hash值为" + getHash(uuid[i] + i) + ", 被路由到结点[" + getServer(uuid[i] + i) + "]");
		}
	}
}
