package onight.tfw.otransio.api.beans;

import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the onight tfw framework's packet: module, command, body, the HTTP request it came
 * in on, and an ext head that filters append to.
 */
@Data
@AllArgsConstructor
public class FramePacket {
	private String module;

	private String CMD;

	private byte[] body;

	private HttpServletRequest httpServerletRequest;

	private final ExtHeader extHead = new ExtHeader();

	public String getModuleAndCMD() {
		return module + CMD;
	}

	public static class ExtHeader extends LinkedHashMap<String, Object> {
		public void append(String key, Object value) {
			put(key, value);
		}
	}
}
