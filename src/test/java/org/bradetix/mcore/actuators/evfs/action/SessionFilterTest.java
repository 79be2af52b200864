/*
 * Tests SessionFilter.preRoute on FUN packets built with PluginHostExample.signedFun. A correctly
 * signed packet passes, its signer is recorded under fromAccountAddress, and CallEVFSGenerator
 * echoes its contract. Packets with a missing sign, a bad sign_ts, a spoilt signature or a stale
 * timestamp are refused with a message and retCode -1. Packets for another module pass unchecked.
 * Each test gets a new filter over one shared MCoreServices.
 */
package org.bradetix.mcore.actuators.evfs.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.google.protobuf.ByteString;

import onight.tfw.otransio.api.beans.FramePacket;
import onight.tfw.outils.bean.JsonPBUtil;

import org.bradetix.examples.PluginHostExample;
import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.handler.MCoreServices;
import org.junit.jupiter.api.Test;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

// the build sets org.bc.evfs.action.filter=on for the tests
class SessionFilterTest {
	MCoreServices mcore = new MCoreServices();

	/**
	 * A fixed private key, so the expected signer address is the same on every run.
	 */
	ECKeyPair key = ECKeyPair.create(Numeric.toBigInt("4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"));

	Evfs.ContractEVFS contract = Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_DELETE_APPLY)
			.setFileDeleteApplyData(Evfs.EVFSFileDeleteApplyData.newBuilder()
					.setFileHash(ByteString.copyFromUtf8("hash")).addAddrs(ByteString.copyFromUtf8("reviewer")))
			.build();

	SessionFilter filter() {
		SessionFilter filter = new SessionFilter();
		filter.setMcore(mcore);
		return filter;
	}

	/**
	 * Signs the shared contract with the fixed key at the given timestamp.
	 */
	FramePacket signed(long ts) throws Exception {
		return PluginHostExample.signedFun(mcore, Numeric.toBytesPadded(key.getPrivateKey(), 32), contract, ts);
	}

	@Test
	void signedFunPassesWithSignerAndGeneratorEchoesContract() throws Exception {
		FramePacket pack = signed(System.currentTimeMillis());
		assertTrue(filter().preRoute(null, pack, reply -> {
			throw new AssertionError("refused");
		}));
		// The recorded signer is in web3j's form: lowercase hex with no prefix.
		assertEquals(Keys.getAddress(key), pack.getExtHead().get("fromAccountAddress"));

		Evfs.ReqCallContract.Builder req = Evfs.ReqCallContract.newBuilder();
		JsonPBUtil.json2PB(pack.getBody(), req);
		Evfs.RespCallContract.Builder resp = Evfs.RespCallContract.newBuilder();
		// The reply JSON is merged into resp, so the checks below read what the generator
		// answered.
		new CallEVFSGenerator().onPBPacket(pack, req.build(), reply -> JsonPBUtil.json2PB(reply.getBody(), resp));
		assertEquals(1, resp.getRetCode());
		assertArrayEquals(contract.toByteArray(), resp.getDatas().toByteArray());
	}

	@Test
	void badRequestsAreRefusedWithTheirMessage() throws Exception {
		FramePacket good = signed(System.currentTimeMillis());
		String sign = good.getHttpServerletRequest().getHeader("sign");
		String ts = good.getHttpServerletRequest().getHeader("sign_ts");
		// A missing sign header fails the presence check. A non-numeric sign_ts and a spoilt
		// recovery byte both end in the same wblist message.
		assertEquals("need sign and sign_ts in http header", refusal(good.getBody(), Map.of("sign_ts", ts)));
		assertEquals("error on get wblist", refusal(good.getBody(), Map.of("sign", sign, "sign_ts", "soon")));
		assertEquals("error on get wblist", refusal(good.getBody(), Map.of("sign", sign.substring(0, 128) + "00", "sign_ts", ts)));

		// A timestamp six minutes back is refused as a timeout even though its signature is valid
		// for it.
		FramePacket stale = signed(System.currentTimeMillis() - 6 * 60 * 1000L);
		assertEquals("Request Timeout", refusal(stale.getBody(), Map.of("sign",
				stale.getHttpServerletRequest().getHeader("sign"), "sign_ts", stale.getHttpServerletRequest().getHeader("sign_ts"))));
	}

	/**
	 * Every refusal must return false, carry retCode -1 and leave the ext head empty, so no signer
	 * is recorded for a refused packet.
	 */
	String refusal(byte[] body, Map<String, String> headers) throws Exception {
		FramePacket pack = new FramePacket("EVA", "FUN", body, PluginHostExample.headers(new HashMap<>(headers)));
		Evfs.RetSessionFilterMessage.Builder ret = Evfs.RetSessionFilterMessage.newBuilder();
		assertFalse(filter().preRoute(null, pack, reply -> JsonPBUtil.json2PB(reply.getBody(), ret)));
		assertEquals(-1, ret.getRetCode());
		assertTrue(pack.getExtHead().isEmpty());
		return ret.getRetMsg();
	}

	@Test
	void otherModulesPassUnchecked() throws Exception {
		// Module EVFS instead of EVA, with no body and no request at all, still passes and records
		// nothing.
		FramePacket pack = new FramePacket("EVFS", "FUN", null, null);
		assertTrue(filter().preRoute(null, pack, reply -> {
			throw new AssertionError("refused");
		}));
		assertTrue(pack.getExtHead().isEmpty());
	}
}
