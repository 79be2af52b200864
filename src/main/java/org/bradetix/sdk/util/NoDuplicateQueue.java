/*
 * Queues values with a string key each. offer appends to an unbounded LinkedBlockingQueue and
 * marks the key in a shared map. poll hands back only the value, and the key stays marked until
 * dropDoing removes it.
 */
package org.bradetix.sdk.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NoDuplicateQueue<T> {
	public class QueueObject {
		T t;
		String key;

		public QueueObject(T t, String key) {
			this.t = t;
			this.key = key;
		}

	}

	public LinkedBlockingQueue<QueueObject> queue = new LinkedBlockingQueue<QueueObject>();
	public ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<String, Integer>();
	private final int maxSize;

	public T poll(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns null when nothing arrives before the timeout.
		QueueObject qo = queue.poll(timeout, unit);

		if (qo != null) {
			return qo.t;
		} 
		return null;
	}

	public int size() {
		return queue.size();
	}

	public void dropDoing(String key) {
		map.remove(key);
	}

	public T offer(T t, String key) {
		queue.offer(new QueueObject(t, key));
		// The key is marked after the enqueue, and offering the same key again just sets it to 1
		// again.
		map.put(key, 1);
		return t;

	}

	public int getMaxSize() {
		return maxSize;
	}

	public NoDuplicateQueue(int maxSize) {
		this.maxSize = maxSize;
	}
}
