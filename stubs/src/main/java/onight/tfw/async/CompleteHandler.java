package onight.tfw.async;

import onight.tfw.otransio.api.beans.FramePacket;

/**
 * Stand-in for the onight tfw framework's reply callback.
 */
public interface CompleteHandler {
	void onFinished(FramePacket packet);
}
