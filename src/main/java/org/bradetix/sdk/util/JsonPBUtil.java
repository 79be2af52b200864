package org.bradetix.sdk.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

public class JsonPBUtil {
	// Merges a JSON answer into the builder, over what an earlier answer set; fields it does not
	// know are skipped.
	public static void json2PB(String json, Message.Builder builder) throws InvalidProtocolBufferException {
		Message.Builder answer = builder.getDefaultInstanceForType().newBuilderForType();
		JsonFormat.parser().ignoringUnknownFields().merge(json, answer);
		builder.mergeFrom(answer.build());
	}
}
