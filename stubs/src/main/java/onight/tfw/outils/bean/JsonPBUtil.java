package onight.tfw.outils.bean;

import java.nio.charset.StandardCharsets;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

/**
 * Stand-in for the onight tfw framework's JSON helper: hands on to the SDK's JsonPBUtil.
 */
public class JsonPBUtil {
	public static void json2PB(byte[] json, Message.Builder builder) {
		try {
			org.bradetix.sdk.util.JsonPBUtil.json2PB(new String(json, StandardCharsets.UTF_8), builder);
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
