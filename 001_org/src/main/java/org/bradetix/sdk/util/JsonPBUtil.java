package org.bradetix.sdk.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

public class JsonPBUtil {
	// Merges a JSON answer into the builder; fields it does not know are skipped.
	public static void json2PB(String json, Message.Builder builder) throws InvalidProtocolBufferException {
		JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
	}
}
