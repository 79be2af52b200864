/*
 * Answers an EVA-module FUN request by serializing the request's data field into the reply's datas
 * with return code 1; if that fails, it replies with code -1 and the exception message instead.
 */
package org.bradetix.mcore.actuators.evfs.action;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.actuators.evfs.gens.Evfs.ReqCallContract;
import org.bradetix.mcore.actuators.evfs.gens.Evfs.RespCallContract;

@NActorProvider
@Slf4j
@Data
public class CallEVFSGenerator extends SessionModules<ReqCallContract> {

	@Override
	public String[] getCmds() {
		// This is the only command this handler is registered for.
		return new String[] { Evfs.ActionCMD.FUN.name() };
	}

	@Override
	public String getModule() {
		return Evfs.ActionModule.EVA.name();
	}

	@Override
	public void onPBPacket(final FramePacket pack, final ReqCallContract pb, final CompleteHandler handler) {
		RespCallContract.Builder oRespCallContract = RespCallContract.newBuilder();
		try {
			oRespCallContract.setDatas(pb.getData().toByteString());
			oRespCallContract.setRetCode(1);
		} catch (Exception e) {
			log.debug("error in create tx:", e);
			// Clearing drops any datas already set, so the error reply carries only the code and
			// message.
			oRespCallContract.clear();
			oRespCallContract.setRetCode(-1);
			oRespCallContract.setRetMessage(e.getMessage());
			handler.onFinished(PacketHelper.toPBReturn(pack, oRespCallContract.build()));
			// Returning here keeps handler.onFinished to one call per packet.
			return;
		}
		handler.onFinished(PacketHelper.toPBReturn(pack, oRespCallContract.build()));
	}
}
