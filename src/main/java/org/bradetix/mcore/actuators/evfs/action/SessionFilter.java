/*
 * Checks signed HTTP requests to the EVA module before they are routed to an actor. preRoute reads
 * the sign and sign_ts headers and rejects timestamps outside a five-minute window. It then
 * rebuilds the signed bytes from the request body (via getBodyBytes) plus the timestamp, and
 * verifies the signature with the crypto helper of the injected mcore. On success it records the
 * signer's address and public key in the packet's extension head and lets routing continue. On any
 * failure it answers through the handler itself and stops routing.
 */
package org.bradetix.mcore.actuators.evfs.action;

import com.google.protobuf.ByteString;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.osgi.annotation.iPojoBean;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.ActWrapper;
import onight.tfw.ntrans.api.ActorService;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketFilter;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.SimplePacketFilter;
import onight.tfw.otransio.api.beans.FramePacket;
import onight.tfw.outils.bean.JsonPBUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.bradetix.mcore.actuators.evfs.core.TConfig;
import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.fc.zippo.filter.FilterConfig;
import org.fc.zippo.filter.exception.FilterException;

@iPojoBean
@Provides(specifications = { PacketFilter.class, ActorService.class }, strategy = "SINGLETON")
@Instantiate(name = "EVFSSessionFilter")
@Data
@Slf4j
public class SessionFilter extends SimplePacketFilter implements PacketFilter, ActorService {
	// Injected global service whose crypto helper does key recovery, verification and hex
	// conversion for preRoute.
	@ActorRequire(name = "MCoreServices", scope = "global")
	MCoreServices mcore;

	@Override
	public void destroy(FilterConfig filterConfig) throws FilterException {
		super.destroy(filterConfig);
	}

	@Override
	public int getPriority() {
		// Fixed priority value this filter reports to the filter chain.
		return 10;
	}

	@Override
	public void init(FilterConfig filterConfig) throws FilterException {
		super.init(filterConfig);
	}

	@Override
	public String getSimpleName() {
		return "session_filter";
	}

	@Override
	public boolean postRoute(ActWrapper actor, FramePacket pack, CompleteHandler handler) throws FilterException {
		return super.postRoute(actor, pack, handler);
	}

	@Override
	public boolean preRoute(ActWrapper actor, FramePacket pack, CompleteHandler handler) throws FilterException {
		// When filtering is switched off globally, every packet passes unchecked.
		if (!TConfig.isEnableFilter) {
			return true;
		}
		// Only packets of the EVA module, matched case-insensitively, are checked; all other
		// modules fall through to the final return true.
		if (pack.getModule().equalsIgnoreCase("EVA")) {
			Evfs.RetSessionFilterMessage.Builder rest = Evfs.RetSessionFilterMessage.newBuilder();
			try {
				String signature = pack.getHttpServerletRequest().getHeader("sign");
				String signature_ts = pack.getHttpServerletRequest().getHeader("sign_ts");
				// Each rejection below sends a response with retCode -1 through the handler and
				// returns false, so the packet is not routed further.
				if (StringUtils.isBlank(signature) || StringUtils.isBlank(signature_ts)) {
					log.error("apiFilter::need sign and sign_ts in http header");
					handler.onFinished(PacketHelper.toPBReturn(pack, rest.setRetCode(-1).setRetMsg("need sign and sign_ts in http header").build()));
					return false;
				} else {
					byte[] bodyBytes = getBodyBytes(pack);
					// A non-numeric sign_ts throws here and is answered by the catch block below.
					long requestTs = Long.parseLong(signature_ts);
					long nowTs = System.currentTimeMillis();
					// Accepts timestamps up to 300000 ms (five minutes) either side of the server
					// clock; e.g. a request signed 400000 ms ago gives requestTs + 300000 < nowTs
					// and is rejected as timed out.
					if (requestTs + 5 * 60 * 1000L < nowTs || requestTs - 5 * 60 * 1000L > nowTs) {
						handler.onFinished(PacketHelper.toPBReturn(pack, rest.setRetCode(-1).setRetMsg("Request Timeout").build()));
						return false;
					} else {
						// the signed content is the body bytes followed by the timestamp bytes
						byte[] tsBytes = BytesHelper.longToBytes(requestTs);
						byte[] content = BytesHelper.appendBytes(bodyBytes, tsBytes);
						// The public key is recovered from the signature and content, then checked
						// against that same content; a signature made over different bytes fails
						// the verify call.
						byte[] pubKey = mcore.getCrypto().signatureToKey(content, mcore.getCrypto().hexStrToBytes(signature));
						if (mcore.getCrypto().verify(pubKey, content, mcore.getCrypto().hexStrToBytes(signature))) {
							ByteString fromAccountAddress = ByteString
									.copyFrom(mcore.getCrypto().signatureToAddress(content, mcore.getCrypto().hexStrToBytes(signature)));
							log.debug("apiFilter::fromAddress=" + mcore.getCrypto().bytesToHexStr(fromAccountAddress.toByteArray()));
							// Downstream actors read the verified signer from these extension-head
							// entries as hex strings.
							pack.getExtHead().append("fromAccountAddress", mcore.getCrypto().bytesToHexStr(fromAccountAddress.toByteArray()));
							pack.getExtHead().append("fromPublicKey", mcore.getCrypto().bytesToHexStr(pubKey));
							return true;
						} else {
							log.error("apiFilter::verfiy fail. pubkey=" + mcore.getCrypto().bytesToHexStr(pubKey) + ";bodyBytes=" + mcore.getCrypto().bytesToHexStr(bodyBytes)
									+ ";tsBytes=" + mcore.getCrypto().bytesToHexStr(tsBytes) + ";signature=" + signature);
							handler.onFinished(PacketHelper.toPBReturn(pack, rest.setRetCode(-1).setRetMsg("sign verify fail").build()));

							return false;
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including parse or crypto errors, is turned into a -1 response
				// instead of propagating.
				log.error("apiFilter::error on get wblist", e);
				handler.onFinished(PacketHelper.toPBReturn(pack, rest.setRetCode(-1).setRetMsg("error on get wblist").build()));
				return false;
			}
		}
		return true;
	}

	// Rebuilds the exact bytes the client signed: for known commands the JSON body is parsed into
	// the matching protobuf message and reserialized, so the signature covers protobuf bytes
	// rather than the raw JSON text.
	private byte[] getBodyBytes(FramePacket pack) {
		byte[] bodyBytes = null;
		log.debug("apiFilter::pack.getCMD =" + pack.getCMD());
		// Replaces a null or empty body with an empty array so the parsers below always get an
		// array.
		if (pack.getBody() == null || pack.getBody().length == 0) {
			pack.setBody(new byte[0]);
		}
		if (pack.getCMD().equalsIgnoreCase("FUN")) {
			Evfs.ReqCallContract.Builder msgBuilder = Evfs.ReqCallContract.newBuilder();
			JsonPBUtil.json2PB(pack.getBody(), msgBuilder);
			bodyBytes = msgBuilder.build().toByteArray();
		} else if (pack.getCMD().equalsIgnoreCase("CHK")) {
			Evfs.CheckFileAuthMessage.Builder msgBuilder = Evfs.CheckFileAuthMessage.newBuilder();
			JsonPBUtil.json2PB(pack.getBody(), msgBuilder);
			bodyBytes = msgBuilder.build().toByteArray();
		} else if (pack.getCMD().equalsIgnoreCase("DNL")) {
			Evfs.GetFileSegmentMessage.Builder msgBuilder = Evfs.GetFileSegmentMessage.newBuilder();
			JsonPBUtil.json2PB(pack.getBody(), msgBuilder);
			bodyBytes = msgBuilder.build().toByteArray();
		} else if (pack.getCMD().equalsIgnoreCase("UPL")) {
			Evfs.PutFileSegmentMessage.Builder msgBuilder = Evfs.PutFileSegmentMessage.newBuilder();
			JsonPBUtil.json2PB(pack.getBody(), msgBuilder);
			bodyBytes = msgBuilder.build().toByteArray();
		} else if (pack.getCMD().equalsIgnoreCase("GCK")) {
			Evfs.GetChainKeyMessage.Builder msgBuilder = Evfs.GetChainKeyMessage.newBuilder();
			JsonPBUtil.json2PB(pack.getBody(), msgBuilder);
			bodyBytes = msgBuilder.build().toByteArray();
		} else if (pack.getCMD().equalsIgnoreCase("GFI")) {
			Evfs.GetFileInfoMessage.Builder msgBuilder = Evfs.GetFileInfoMessage.newBuilder();
			JsonPBUtil.json2PB(pack.getBody(), msgBuilder);
			bodyBytes = msgBuilder.build().toByteArray();

		} else if (pack.getModuleAndCMD().equalsIgnoreCase("PUTFSS")) {
			bodyBytes = pack.getBody();
		} else {
			log.error("apiFilter::unknownCMD=" + pack.getCMD() + " bodysize=" + (pack.getBody() == null?"0":pack.getBody().length));
			bodyBytes = new byte[0];
		}
		log.debug("apiFilter::bodyBytes length =" + bodyBytes.length);
		return bodyBytes;
	}

}
