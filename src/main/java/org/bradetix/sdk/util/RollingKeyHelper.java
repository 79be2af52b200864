/*
 * Makes a key that changes every hour by putting the current hour number, as four bytes, in front
 * of the original key bytes.
 */
package org.bradetix.sdk.util;

import org.bradetix.mcore.crypto.util.BytesHelper;

public class RollingKeyHelper {
	// 小时为滚动key的基本单位
	static public long TIME_KEY_BASE = 60 * 60 * 1000;

	// 将原key转换为滚动key后返回
	// rollingkey = time+orgin
	public static byte[] toRollingKey(byte[] origin) {
		long time = System.currentTimeMillis();
		byte[] ret = new byte[origin.length + 4];
		// Whole hours since the epoch, cast to int. For example, 7,200,000 ms divided by 3,600,000
		// gives 2.
		byte[] timeID = BytesHelper.intToBytes((int) (time / TIME_KEY_BASE));

		// The origin goes at offset 4, and the time fills bytes 0 to 3.
		System.arraycopy(origin, 0, ret, 4, origin.length);
		System.arraycopy(timeID, 0, ret, 0, 4);

		return ret;
	}

	public static void main(String[] args) {
		System.out.println(System.currentTimeMillis() / TIME_KEY_BASE);
	}

}
