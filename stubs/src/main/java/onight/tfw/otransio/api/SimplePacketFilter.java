package onight.tfw.otransio.api;

import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.ActWrapper;
import onight.tfw.otransio.api.beans.FramePacket;
import org.fc.zippo.filter.FilterConfig;
import org.fc.zippo.filter.exception.FilterException;

/**
 * Stand-in for the onight tfw framework's filter base: lets every packet through.
 */
public abstract class SimplePacketFilter implements PacketFilter {
	public void init(FilterConfig filterConfig) throws FilterException {
	}

	public void destroy(FilterConfig filterConfig) throws FilterException {
	}

	public int getPriority() {
		return 0;
	}

	public abstract String getSimpleName();

	@Override
	public boolean preRoute(ActWrapper actor, FramePacket pack, CompleteHandler handler) throws FilterException {
		return true;
	}

	@Override
	public boolean postRoute(ActWrapper actor, FramePacket pack, CompleteHandler handler) throws FilterException {
		return true;
	}
}
