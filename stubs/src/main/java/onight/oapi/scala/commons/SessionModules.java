package onight.oapi.scala.commons;

import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.beans.FramePacket;

/**
 * Stand-in for the onight tfw framework's actor base: the framework routes a packet of the given
 * module and commands to onPBPacket with its body parsed into T.
 */
public abstract class SessionModules<T> {
	public abstract String[] getCmds();

	public abstract String getModule();

	public abstract void onPBPacket(FramePacket pack, T pb, CompleteHandler handler);
}
