package onight.tfw.otransio.api;

import java.nio.charset.StandardCharsets;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import onight.tfw.otransio.api.beans.FramePacket;

/**
 * Stand-in for the onight tfw framework's packet helper.
 */
public class PacketHelper {
	// a reply to pack whose body is the message as JSON
	public static FramePacket toPBReturn(FramePacket pack, Message message) {
		try {
			byte[] json = JsonFormat.printer().print(message).getBytes(StandardCharsets.UTF_8);
			return new FramePacket(pack.getModule(), pack.getCMD(), json, pack.getHttpServerletRequest());
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
