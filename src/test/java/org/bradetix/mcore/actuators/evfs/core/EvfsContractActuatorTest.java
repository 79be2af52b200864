/*
 * Runs the EVFS file contract through ContractHostExample's in-memory node. It covers upload
 * slicing and placement, then the confirm, authorise and freeze changes to the record, then
 * deletion by reviewer agreement including removal of segment files, and finally the refusals that
 * verify issues. setUp gives each test a new host and three fresh keys, and files are read back
 * through the owner's storage.
 */
package org.bradetix.mcore.actuators.evfs.core;

import static org.bradetix.examples.ContractHostExample.address;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.protobuf.ByteString;

import org.bradetix.examples.ContractHostExample;
import org.bradetix.mcore.actuator.ActuatorConfig;
import org.bradetix.mcore.actuators.evfs.gens.Filestore;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

// the EVFS file contract applied through the actuator, as ContractHostExample's node does
class EvfsContractActuatorTest {
	ContractHostExample host;

	ECKeyPair owner;

	ECKeyPair reviewer1;

	ECKeyPair reviewer2;

	@BeforeEach
	void setUp() throws Exception {
		host = new ContractHostExample();
		owner = Keys.createEcKeyPair();
		reviewer1 = Keys.createEcKeyPair();
		reviewer2 = Keys.createEcKeyPair();
	}

	ByteString upload() throws Exception {
		// A fixed timestamp with 3 URLs, 3 slices and 2 copies, so the placement checks below have
		// fixed sizes.
		return host.uploadApply(owner, 10000, 3, 2, 1700000000123L, "n0", "n1", "n2").getTxinfo().getHash();
	}

	Filestore.FileStorageInfo stored(ByteString file) throws Exception {
		return host.stored(address(owner), file);
	}

	@Test
	void uploadApplyPlacesEachSliceOnDistinctNodes() throws Exception {
		ByteString file = upload();
		Filestore.FileInfo info = host.fileInfo(stored(file));
		// 10000 / 3 = 3333 by integer division, so the skips are 0, 3333 and 6666 and the last
		// slice holds 10000 - 6666 = 3334.
		assertEquals(List.of(0, 3333, 6666), info.getPartsList().stream().map(Filestore.FileSegment::getSkip).collect(Collectors.toList()));
		assertEquals(List.of(3333, 3333, 3334), info.getPartsList().stream().map(Filestore.FileSegment::getSize).collect(Collectors.toList()));
		for (Filestore.FileSegment part : info.getPartsList()) {
			// The two copies of each slice must sit on two different URLs.
			assertEquals(2, part.getStoreNodeInfoList().stream().map(Filestore.StoreNodeInfo::getNodesUrl).distinct().count());
		}
		assertEquals(List.of(file), Filestore.FileTrunk.parseFrom(host.account(ActuatorConfig.evfs_root_address_BS)
				.getStorage("All_Files".getBytes())).getFileIdxList());

		// a slice count of 0 is taken as 10, and the last part takes the rest
		ByteString tenths = host.uploadApply(owner, 1005, 0, 1, 1700000000123L, "n0").getTxinfo().getHash();
		Filestore.FileInfo tenthsInfo = host.fileInfo(stored(tenths));
		assertEquals(10, tenthsInfo.getPartsCount());
		// 1005 / 10 = 100 for each part, and part 9 starts at 900 and holds 1005 - 900 = 105.
		assertEquals(100, tenthsInfo.getParts(0).getSize());
		assertEquals(105, tenthsInfo.getParts(9).getSize());
	}

	@Test
	void confirmAuthoriseAndFreezeChangeTheRecord() throws Exception {
		ByteString file = upload();
		host.confirmUpload(owner, file);
		for (Filestore.FileSegment part : host.fileInfo(stored(file)).getPartsList()) {
			// The stored signs equal what confirmUpload computed, so the handler keeps the signs
			// as sent.
			assertEquals(Numeric.toHexStringNoPrefix(host.mcore.getCrypto().sha3(part.getSegmentUuid().getBytes())), part.getPartSign());
		}
		host.authorise(owner, file, address(reviewer1), address(owner));
		// Adding reviewer1 and removing the owner together leaves only reviewer1, held in web3j's
		// hex form.
		assertEquals(List.of(Keys.getAddress(reviewer1)), stored(file).getAuthoriseAddrsList());
		host.freeze(owner, file, 1);
		assertTrue(stored(file).getFreeze());
		// Type 0 clears the flag that type 1 set.
		host.freeze(owner, file, 0);
		assertFalse(stored(file).getFreeze());
	}

	@Test
	void allReviewersAgreeingDeletesTheFileAndItsSegments() throws Exception {
		ByteString file = upload();
		// Three parts with two copies each give the six placeholder files checked below.
		Path segments = Files.createDirectories(Paths.get("db", "evfs", "segments"));
		List<Path> names = new ArrayList<>();
		for (Filestore.FileSegment part : host.fileInfo(stored(file)).getPartsList()) {
			for (Filestore.StoreNodeInfo node : part.getStoreNodeInfoList()) {
				names.add(Files.write(segments.resolve(node.getFileStoreName()), new byte[] { 1 }));
			}
		}
		host.deleteApply(owner, file, address(reviewer1), address(reviewer2));
		// After only one of the two reviewers agrees, the file is not yet deleted.
		assertNull(host.deleteConfirm(reviewer1, file, 1).getTxInvalid());
		assertFalse(stored(file).getIsDel());
		assertNull(host.deleteConfirm(reviewer2, file, 1).getTxInvalid());
		assertTrue(stored(file).getIsDel());
		// Removal may finish after apply returns, so this waits up to about 5 seconds for the
		// files to go.
		for (int i = 0; i < 50 && names.stream().anyMatch(Files::exists); i++) {
			Thread.sleep(100);
		}
		assertEquals(6, names.size());
		assertFalse(names.stream().anyMatch(Files::exists));
	}

	@Test
	void aRefusalBlocksALaterAgree() throws Exception {
		ByteString file = upload();
		host.deleteApply(owner, file, address(reviewer1), address(reviewer2));
		// Type 0 records a refusal. Once any reviewer refuses, a later agree is itself refused
		// with that reason.
		assertNull(host.deleteConfirm(reviewer1, file, 0).getTxInvalid());
		assertRefused(reviewer2, "delete was refused!", () -> host.deleteConfirm(reviewer2, file, 1));
		assertFalse(stored(file).getIsDel());
	}

	@Test
	void verifyErrorsLeaveTheTransactionInvalidAndTheHandlerUnrun() throws Exception {
		ByteString file = upload();
		// An empty file hash and an unknown file id fail before any record is touched.
		assertRefused(owner, "parameter invalid, fileHash can not be null",
				() -> host.authorise(owner, ByteString.EMPTY, address(reviewer1), address(owner)));
		assertRefused(owner, "parameter invalid, no such file",
				() -> host.freeze(owner, ByteString.copyFromUtf8("no such file"), 1));
		assertRefused(owner, "parameter invalid, addrs must not be empty", () -> host.deleteApply(owner, file));
		host.deleteApply(owner, file, address(reviewer1));
		// reviewer2 can confirm only after a delete apply names it.
		assertRefused(reviewer2, "not in confirm user", () -> host.deleteConfirm(reviewer2, file, 1));
		host.deleteApply(owner, file, address(reviewer2));
		host.deleteConfirm(reviewer1, file, 1);
		// A reviewer cannot confirm twice, even when the first confirm was an agree.
		assertRefused(reviewer1, "you have already confirmed!", () -> host.deleteConfirm(reviewer1, file, 1));
		host.deleteConfirm(reviewer2, file, 1);
		// Once the file is deleted, a new delete apply is refused.
		assertRefused(owner, "file is deleted!", () -> host.deleteApply(owner, file, address(reviewer1)));
	}

	/**
	 * Unlike Supplier, this lets the lambdas below throw checked exceptions.
	 */
	interface Apply {
		TransactionInfoWrapper run() throws Exception;
	}

	// every handler raises the sender's nonce first, so an unchanged nonce means it did not run
	void assertRefused(ECKeyPair sender, String reason, Apply apply) throws Exception {
		// The nonce is read before the apply and compared afterwards, so any handler run would
		// show up as a change.
		long nonce = host.account(address(sender)).getInfo().getNonce();
		assertEquals(reason, apply.run().getTxInvalid());
		assertEquals(nonce, host.account(address(sender)).getInfo().getNonce());
	}
}
