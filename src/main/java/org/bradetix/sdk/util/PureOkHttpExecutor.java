/*
 * Holds one OkHttpClient, built once when the class loads, plus the JSON media type for request
 * bodies. The pool keeps up to 10 idle connections for three minutes, and a failed connection is
 * not retried.
 */
package org.bradetix.sdk.util;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http的执行器,发起json请求.
 */
public class PureOkHttpExecutor {

	private static final Logger log = LoggerFactory.getLogger(PureOkHttpExecutor.class);

	// OkHttpClient 全局唯一
	public static final OkHttpClient client;
	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	
    static {
	    client = new OkHttpClient().newBuilder()
	            .connectionPool(new ConnectionPool(10, 3 * 60, TimeUnit.SECONDS))
	            .connectTimeout(10, TimeUnit.SECONDS)
	            .readTimeout(15, TimeUnit.SECONDS)
	            .writeTimeout(10, TimeUnit.SECONDS)
	            .retryOnConnectionFailure(false)
	            .build();
    }
}
