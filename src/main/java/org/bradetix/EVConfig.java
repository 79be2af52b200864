/*
 * Holds mutable static settings for host, media types, segment and buffer sizes, retries and async
 * flags, shared as global state.
 */
package org.bradetix;

import com.google.protobuf.ByteString;

import okhttp3.MediaType;

public class EVConfig
{

	public static String hostportUrl = "203.0.113.14";

	public static MediaType JSON = MediaType.get("application/json; charset=utf-8");

	public static final MediaType PBSTREAM = MediaType.get("application/octet-stream;charset=utf-8");

	public static byte EVNODE_PERMISSION = 4;

	public static byte[] EVNODE_PERMISSION_ARRY = new byte[1];

	public static ByteString BS_EVNODE_PERMISSION;

	public static Integer updateMinerInterval = 60 * 1000;

	public static int SECTOR_BYTE_SIZE = 512;

	public static boolean IS_MD5 = true;

	public static int MAX_SEGMENT_SIZE = 1 * 1024 * 1024;

	public static int MIn_SEGMENT_SIZE = 1 * 1024 * 1024;

	public static int BUFFER_SEND_SIZE = 8 * 1024 * 1024;

	public static int RETRY_TIMES = 3;

	public static boolean SIGN_TYPE = true;

	public static boolean IS_UPLOAD_ASYNC = true;

	public static boolean IS_DOWNLOAD_ASYNC = true;

	/**
	 * Static fields initialize in textual order, so this block sees EVNODE_PERMISSION as 4, puts
	 * it in the one-byte array and copies it into an immutable ByteString; later changes to
	 * EVNODE_PERMISSION do not reach it.
	 */
	static
	{
		EVNODE_PERMISSION_ARRY[0] = EVNODE_PERMISSION;
		BS_EVNODE_PERMISSION = ByteString.copyFrom(EVNODE_PERMISSION_ARRY);
	}


}
