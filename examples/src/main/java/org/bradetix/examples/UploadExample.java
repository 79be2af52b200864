package org.bradetix.examples;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.bradetix.EVConfig;
import org.bradetix.entity.UploadParamter;
import org.bradetix.sdk.file.UploadService;
import org.bradetix.sdk.file.UploadTask;
import org.bradetix.sdk.util.CryptoUtil;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

/**
 * Example of the SDK: uploads each file to the EVFS node at the URL, first with
 * UploadService.sync, then with UploadTask.start and UploadService.async, each time under a fresh
 * secp256k1 key.
 * Usage: UploadExample NODE_URL FILE...
 */
public class UploadExample {
	public static void main(String[] args) throws Exception {
		EVConfig.hostportUrl = args[0];
		for (int i = 1; i < args.length; i++) {
			System.out.println("sync  " + args[i] + " -> " + UploadService.sync(paramter(new File(args[i]))));
		}
		UploadTask.start(4);
		for (int i = 1; i < args.length; i++) {
			System.out.println("async " + args[i] + " -> " + UploadService.async(paramter(new File(args[i]))));
		}
		// the consumer polls the queue each second, then hands every segment to its pool
		while (UploadTask.uplodQueue.size() > 0) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		UploadTask.exec.awaitQuiescence(60, TimeUnit.SECONDS);
		System.exit(0);
	}

	public static UploadParamter paramter(File file) throws Exception {
		ECKeyPair key = Keys.createEcKeyPair();
		UploadParamter uploadParamter = new UploadParamter();
		uploadParamter.setEvClient(new CryptoUtil());
		uploadParamter.setPriKey(Numeric.toBytesPadded(key.getPrivateKey(), 32));
		uploadParamter.setAddress(Numeric.hexStringToByteArray(Keys.getAddress(key)));
		uploadParamter.setUpFile(file);
		uploadParamter.setDesc("example upload of " + file.getName());
		uploadParamter.setRepliaCount(2);
		return uploadParamter;
	}
}
