package onight.tfw.otransio.api;

import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.ActWrapper;
import onight.tfw.otransio.api.beans.FramePacket;
import org.fc.zippo.filter.exception.FilterException;

/**
 * Stand-in for the onight tfw framework's packet filter: preRoute runs before the actor, and a
 * false answer stops the packet.
 */
public interface PacketFilter {
	boolean preRoute(ActWrapper actor, FramePacket pack, CompleteHandler handler) throws FilterException;

	boolean postRoute(ActWrapper actor, FramePacket pack, CompleteHandler handler) throws FilterException;
}
