/*
 * Plays the framework's role around the EVFS plug-in. It builds a signed FUN packet and runs it
 * through SessionFilter.preRoute, which records the signer in the packet's ext head, then hands
 * the parsed request to CallEVFSGenerator. It then shows a packet with a spoilt signature refused
 * through the reply callback. Finally it pushes a payload to a storage node with SyncRunner and
 * wires a fresh EVFSDao into EvfsContractDataAccess. signedFun and headers are public because
 * SessionFilterTest builds its packets with them.
 */
package org.bradetix.examples;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import onight.tfw.ojpa.api.ServiceSpec;
import onight.tfw.otransio.api.beans.FramePacket;
import onight.tfw.outils.bean.JsonPBUtil;

import org.bradetix.mcore.actuators.evfs.action.CallEVFSGenerator;
import org.bradetix.mcore.actuators.evfs.action.SessionFilter;
import org.bradetix.mcore.actuators.evfs.action.SyncRunner;
import org.bradetix.mcore.actuators.evfs.core.EVFSDao;
import org.bradetix.mcore.actuators.evfs.core.EvfsContractDataAccess;
import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.crypto.util.BytesHelper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.sdk.util.PureOkHttpExecutor;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

/**
 * Example host for the plug-in, doing the onight tfw framework's part: a signed FUN request through
 * SessionFilter and CallEVFSGenerator, a forged one refused, SyncRunner against the EVFS node
 * stand-in (tcp://127.0.0.1:5100, the stand-in on port 8000), and the DAO handed to
 * EvfsContractDataAccess.
 */
public class PluginHostExample {
	public static void main(String[] args) throws Exception {
		// Set before the filter is created, matching the setting the tests run under.
		System.setProperty("org.bc.evfs.action.filter", "on");
		MCoreServices mcore = new MCoreServices();
		SessionFilter filter = new SessionFilter();
		filter.setMcore(mcore);
		ECKeyPair key = Keys.createEcKeyPair();
		System.out.println("signer address     " + Keys.getAddress(key));

		Evfs.ContractEVFS contract = Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_FREEZE)
				.setFileFreezeOpData(Evfs.EVFSFileFreezeOpData.newBuilder()
						.setFileHash(ByteString.copyFromUtf8("example file")).setType(1))
				.build();
		FramePacket pack = signedFun(mcore, Numeric.toBytesPadded(key.getPrivateKey(), 32), contract,
				System.currentTimeMillis());
		// preRoute returns true on a pass. The tests expect the reply callback not to be called
		// then, so a no-op is enough here.
		System.out.println("filter passes      " + filter.preRoute(null, pack, reply -> {}));
		System.out.println("ext head           " + pack.getExtHead());
		Evfs.ReqCallContract.Builder req = Evfs.ReqCallContract.newBuilder();
		// The body is the JSON that signedFun printed, parsed back into a ReqCallContract.
		JsonPBUtil.json2PB(pack.getBody(), req);
		// The test expects retCode 1, with datas holding the contract's own bytes.
		new CallEVFSGenerator().onPBPacket(pack, req.build(), reply -> {
			Evfs.RespCallContract.Builder resp = Evfs.RespCallContract.newBuilder();
			JsonPBUtil.json2PB(reply.getBody(), resp);
			System.out.println("FUN reply          retCode " + resp.getRetCode() + ", datas "
					+ Numeric.toHexStringNoPrefix(resp.getDatas().toByteArray()));
		});
		System.out.println("contract bytes     " + Numeric.toHexStringNoPrefix(contract.toByteArray()));

		// the same request with the signature's recovery byte spoilt
		String sign = pack.getHttpServerletRequest().getHeader("sign");
		FramePacket forged = new FramePacket("EVA", "FUN", pack.getBody(), headers(Map.of("sign",
				sign.substring(0, 128) + "00", "sign_ts", pack.getHttpServerletRequest().getHeader("sign_ts"))));
		// A refused packet gets its message through the reply body as JSON. For this case the test
		// expects "error on get wblist".
		filter.preRoute(null, forged,
				reply -> System.out.println("forged refused     " + new String(reply.getBody(), StandardCharsets.UTF_8)));

		byte[] payload = "synced by the example".getBytes(StandardCharsets.UTF_8);
		// run is called directly on this thread, so the send is over before the next line prints.
		new SyncRunner(PureOkHttpExecutor.client, payload, "tcp://127.0.0.1:5100").run();
		// SyncRunnerTest checks that the node names the stored file by the hex SHA-256 of the
		// payload.
		System.out.println("synced payload     stored by the node as "
				+ Numeric.toHexStringNoPrefix(mcore.getCrypto().fastSha256(payload)));

		EvfsContractDataAccess dataAccess = new EvfsContractDataAccess();
		// The DAO is built from an empty ServiceSpec, and isReady is then printed as it is.
		dataAccess.setEvfsDAO(new EVFSDao(new ServiceSpec()));
		System.out.println("isReady() = " + dataAccess.isReady() + ", domain " + dataAccess.getEvfsDAO().getDomainName());
		// Exits explicitly rather than waiting on any threads the HTTP calls may have left
		// running.
		System.exit(0);
	}

	// a FUN request carrying the contract as JSON, with the sign and sign_ts headers the filter checks
	public static FramePacket signedFun(MCoreServices mcore, byte[] priKey, Evfs.ContractEVFS contract, long ts)
			throws Exception {
		// The signature covers the request's protobuf bytes followed by the timestamp's bytes, not
		// the JSON body that is actually sent. sign_ts carries the same timestamp in decimal.
		Evfs.ReqCallContract req = Evfs.ReqCallContract.newBuilder().setData(contract).build();
		byte[] content = BytesHelper.appendBytes(req.toByteArray(), BytesHelper.longToBytes(ts));
		Map<String, String> headers = new HashMap<>();
		headers.put("sign", mcore.getCrypto().bytesToHexStr(mcore.getCrypto().sign(priKey, content)));
		headers.put("sign_ts", String.valueOf(ts));
		return new FramePacket("EVA", "FUN", JsonFormat.printer().print(req).getBytes(StandardCharsets.UTF_8),
				headers(headers));
	}

	// an HTTP request of which only getHeader answers
	public static HttpServletRequest headers(Map<String, String> headers) {
		// getHeader returns the map's value, or null for an absent header. Every other method
		// returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(PluginHostExample.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get(args[0]) : null);
	}
}
