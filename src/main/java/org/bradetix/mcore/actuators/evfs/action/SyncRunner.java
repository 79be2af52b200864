/*
 * Sends a serialized sync payload to another node as an HTTP POST, as a Runnable for an executor
 * thread. The node's tcp address is rewritten to an http one and the upload path is appended; the
 * response body is only logged.
 */
package org.bradetix.mcore.actuators.evfs.action;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Slf4j
public class SyncRunner implements Runnable {
	OkHttpClient client;
	byte[] syncpb;
	String nodeurl;
	public static final MediaType STREAM = MediaType.get("application/octet-stream");
	@Override
	public void run() {
		try {
        	RequestBody body = RequestBody.create(STREAM, syncpb);

        	String url = nodeurl.replaceAll("tcp://", "http://").replaceAll(":51", ":80").replaceAll(",", "");
        	Request request = new Request.Builder()
        			.url(url+"/fbs/eva/pbupl.do?fh=VPUTFSS000000P00")
        			.post(body)
        			.build();
        	// try-with-resources closes the response after its body is read.
        	try (Response response = client.newCall(request).execute()) {
        		String resp = response.body().string();
        		log.debug("get sync response:"+resp);
        	}
		}catch(IOException e) {
			// Failures are only logged with the node URL; the run ends without retry or rethrow.
			log.error("error in sync data:"+nodeurl);
		}
	}
	public SyncRunner(OkHttpClient client,byte[] syncpb,String nodeurl) {
		this.client = client;
		this.syncpb=syncpb;
		this.nodeurl = nodeurl;
	}

}
