/*
 * Drives one file's life through EvfsContractActuator the way a node would, with chain keys,
 * accounts and transactions all held by one in-memory MCoreServices. Each operation method builds
 * a ContractEVFS and passes it to apply. apply hashes the contract into a TransactionInfo, records
 * it in the transaction handler and has the actuator execute it against a block context preloaded
 * with the EVFS root account. Results are read back through account, stored and fileInfo. The
 * chain key the constructor registers must be in place before uploadApply reads it. desKey
 * encrypts the file info at upload, and confirmUpload and fileInfo decrypt with it again.
 */
package org.bradetix.examples;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.protobuf.ByteString;

import org.bradetix.mcore.actuator.ActuatorConfig;
import org.bradetix.mcore.actuators.evfs.core.EvfsContractActuator;
import org.bradetix.mcore.actuators.evfs.core.TConfig;
import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.actuators.evfs.gens.Filestore;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.crypto.util.BytesHelper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Chain;
import org.bradetix.mcore.model.Transaction;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

/**
 * Example host for the EVFS file contract, doing the mcore node's part in memory: one file's life
 * through EvfsContractActuator, from its upload apply to its deleted segment files, and a refused
 * transaction.
 */
public class ContractHostExample {
	/**
	 * One instance is handed to the actuator in the constructor and used by every helper here, so
	 * the account handler, state trie and transaction map they reach are the same objects.
	 */
	public final MCoreServices mcore = new MCoreServices();

	public final EvfsContractActuator actuator = new EvfsContractActuator();

	/**
	 * Eight characters of a random UUID, which is eight ASCII bytes, the size of a DES key.
	 * uploadApply encrypts the file info with it, and confirmUpload and fileInfo decrypt records
	 * with it, so they work only on records this host uploaded.
	 */
	public final String desKey = UUID.randomUUID().toString().substring(0, 8);

	// a host with a fresh chain key under the configured version
	public ContractHostExample() throws Exception {
		// This must happen before any apply, because execute passes this mcore on to every verify
		// and handle method.
		actuator.setMcore(mcore);
		// Registered under TConfig.evfs_storage_checkkey_version, the same version uploadApply
		// puts in the contract and looks the key up by. The public key is padded to 64 bytes and
		// the private key to 32.
		ECKeyPair chainKey = Keys.createEcKeyPair();
		mcore.getAccountHandler().chainKeys.put(TConfig.evfs_storage_checkkey_version, Chain.ChainKey.newBuilder()
				.setPublicKey(ByteString.copyFrom(Numeric.toBytesPadded(chainKey.getPublicKey(), 64)))
				.setPrivateKey(ByteString.copyFrom(Numeric.toBytesPadded(chainKey.getPrivateKey(), 32))).build());
	}

	public static void main(String[] args) throws Exception {
		ContractHostExample host = new ContractHostExample();
		// The outsider is authorised on the file later but is never named a delete reviewer, so
		// its delete confirm is the one that gets refused.
		ECKeyPair owner = Keys.createEcKeyPair(), reviewer1 = Keys.createEcKeyPair(),
				reviewer2 = Keys.createEcKeyPair(), outsider = Keys.createEcKeyPair();
		ByteString ownerAddr = address(owner);
		// A 10000-byte file in 3 slices, each kept on 2 of the 3 URLs. The transaction hash
		// becomes the file id, and stored uses those bytes as the storage key under the owner's
		// account.
		ByteString file = host.uploadApply(owner, 10000, 3, 2, System.currentTimeMillis(), "http://127.0.0.1:8000",
				"http://127.0.0.1:8001", "http://127.0.0.1:8002").getTxinfo().getHash();
		System.out.println("upload apply   file " + hex(file) + " of " + hex(ownerAddr));
		// Writes one placeholder file per node copy of each segment, named by its file store name,
		// so the deletion below has real files to remove.
		Path segments = Files.createDirectories(Paths.get("db", "evfs", "segments"));
		for (Filestore.FileSegment part : host.fileInfo(host.stored(ownerAddr, file)).getPartsList()) {
			System.out.println("  part " + part.getIndex() + " skip " + part.getSkip() + " size " + part.getSize()
					+ " on " + part.getStoreNodeInfoList().stream().map(Filestore.StoreNodeInfo::getNodesUrl)
							.collect(Collectors.toList()));
			for (Filestore.StoreNodeInfo node : part.getStoreNodeInfoList()) {
				Files.write(segments.resolve(node.getFileStoreName()), part.getSegmentUuid().getBytes());
			}
		}
		// The root account's All_Files entry is a FileTrunk listing the ids of uploaded files. The
		// test expects it to hold just this file.
		System.out.println("  root file list " + Filestore.FileTrunk.parseFrom(host.account(ActuatorConfig.evfs_root_address_BS)
				.getStorage("All_Files".getBytes())).getFileIdxList().stream().map(ContractHostExample::hex)
				.collect(Collectors.toList()));

		host.confirmUpload(owner, file);
		System.out.println("confirm        part signs " + host.fileInfo(host.stored(ownerAddr, file)).getPartsList()
				.stream().map(Filestore.FileSegment::getPartSign).collect(Collectors.toList()));
		// Adds the outsider and removes the owner in one transaction. The test shows the list then
		// holds only the added address.
		host.authorise(owner, file, address(outsider), ownerAddr);
		System.out.println("authorise      " + host.stored(ownerAddr, file).getAuthoriseAddrsList());
		// Type 1 sets the freeze flag and type 0 clears it, as the test checks.
		host.freeze(owner, file, 1);
		System.out.println("freeze         " + host.stored(ownerAddr, file).getFreeze());
		host.deleteApply(owner, file, address(reviewer1), address(reviewer2));
		System.out.println("delete apply   reviewers " + host.stored(ownerAddr, file).getDelReviewerList().stream()
				.map(ContractHostExample::hex).collect(Collectors.toList()));
		// getTxInvalid returns the refusal reason, and it is null when verify passed. Here the
		// reason is that the outsider is not among the reviewers.
		System.out.println("refused        " + host.deleteConfirm(outsider, file, 1).getTxInvalid());
		// The file is marked deleted only after both named reviewers agree. After the first agree
		// alone, the test sees isDel still false.
		host.deleteConfirm(reviewer1, file, 1);
		host.deleteConfirm(reviewer2, file, 1);
		System.out.println("delete confirm agreed " + host.stored(ownerAddr, file).getAgreeRecordMap().keySet()
				+ ", deleted " + host.stored(ownerAddr, file).getIsDel());
		// Segment files may still exist when apply returns, so this polls up to 50 times at 100 ms
		// each for the directory to empty before counting what is left.
		for (int i = 0; i < 50 && Files.list(segments).findAny().isPresent(); i++) {
			Thread.sleep(100);
		}
		System.out.println("  segment files left in " + segments + ": " + Files.list(segments).count());
		// DATA_STORE reaches the actuator's default case, as any function its switch does not name
		// would.
		host.apply(owner, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.DATA_STORE).build(),
				System.currentTimeMillis());
		System.out.println("data store     owner nonce " + host.account(ownerAddr).getInfo().getNonce());
	}

	/**
	 * Builds the plain file info (size, name, slice and copy counts, node URLs) and DES-encrypts
	 * it under desKey. It sends desKey itself encrypted with the chain public key of the check-key
	 * version, together with that version and the owner's address.
	 */
	public TransactionInfoWrapper uploadApply(ECKeyPair owner, int fileSize, int sliceCount, int repeatCount,
			long timestamp, String... nodeUrls) throws Exception {
		Evfs.EVFSFileUploadApplyData.FileInfoData.Builder info = Evfs.EVFSFileUploadApplyData.FileInfoData.newBuilder()
				.setFileSize(fileSize).setFilename("example.bin").setSliceCount(sliceCount).setRepeatCount(repeatCount);
		for (String url : nodeUrls) {
			info.addNodeUrls(ByteString.copyFromUtf8(url));
		}
		Chain.ChainKey chainKey = mcore.getAccountHandler().getChainkeyByVersion(TConfig.evfs_storage_checkkey_version);
		return apply(owner, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_UPLOAD_APPLY)
				.setFileUploadApplayData(Evfs.EVFSFileUploadApplyData.newBuilder()
						.setCKVersion(TConfig.evfs_storage_checkkey_version).setClientAddr(address(owner))
						.setDesKey(ByteString.copyFrom(mcore.getCrypto().encrypt(chainKey.getPublicKey().toByteArray(), desKey.getBytes())))
						.setEncFileInfo(ByteString.copyFrom(mcore.getCrypto().desEncode(info.build().toByteArray(), desKey))))
				.build(), timestamp);
	}

	// signs every part with the Keccak-256 of its segment uuid
	public TransactionInfoWrapper confirmUpload(ECKeyPair owner, ByteString file) throws Exception {
		// The file sign is the hex form of the file id. Each part carries only its segment uuid
		// and its sign, and the parts come from fileInfo, so this needs the desKey used at upload.
		Filestore.FileInfo.Builder signed = Filestore.FileInfo.newBuilder().setFileSign(hex(file));
		for (Filestore.FileSegment part : fileInfo(stored(address(owner), file)).getPartsList()) {
			signed.addParts(Filestore.FileSegment.newBuilder().setSegmentUuid(part.getSegmentUuid())
					.setPartSign(hex(ByteString.copyFrom(mcore.getCrypto().sha3(part.getSegmentUuid().getBytes())))));
		}
		return apply(owner, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.CONFIRM_FILE_UPLOAD)
				.setConfirmFileUplaodData(Evfs.EVFSConfirmFileUploadData.newBuilder().setFileHash(file).setEncFileInfo(
						ByteString.copyFrom(mcore.getCrypto().desEncode(signed.build().toByteArray(), desKey))))
				.build(), System.currentTimeMillis());
	}

	public TransactionInfoWrapper authorise(ECKeyPair owner, ByteString file, ByteString add, ByteString remove)
			throws Exception {
		// Exactly one address is added and one removed per call.
		return apply(owner, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_AUTHORISE)
				.setFileAuthoriseOpData(Evfs.EVFSFileAuthoriseOpData.newBuilder().setFileHash(file).addAddAddrs(add)
						.addRemoveAddrs(remove))
				.build(), System.currentTimeMillis());
	}

	public TransactionInfoWrapper freeze(ECKeyPair owner, ByteString file, int type) throws Exception {
		return apply(owner, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_FREEZE)
				.setFileFreezeOpData(Evfs.EVFSFileFreezeOpData.newBuilder().setFileHash(file).setType(type)).build(),
				System.currentTimeMillis());
	}

	public TransactionInfoWrapper deleteApply(ECKeyPair owner, ByteString file, ByteString... reviewers)
			throws Exception {
		// The reviewers are passed as given. An empty list is refused by verify, as the test
		// shows.
		return apply(owner, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_DELETE_APPLY)
				.setFileDeleteApplyData(Evfs.EVFSFileDeleteApplyData.newBuilder().setFileHash(file)
						.addAllAddrs(Arrays.asList(reviewers)))
				.build(), System.currentTimeMillis());
	}

	public TransactionInfoWrapper deleteConfirm(ECKeyPair reviewer, ByteString file, int type) throws Exception {
		// Type 1 agrees and type 0 refuses. The test shows that an earlier refusal makes a later
		// agree fail.
		return apply(reviewer, Evfs.ContractEVFS.newBuilder().setFunction(Evfs.EVFSFunction.FILE_DELETE_CONFIRM)
				.setFileDeleteConfirmData(Evfs.EVFSFileDeleteConfirmData.newBuilder().setFileHash(file).setType(type))
				.build(), System.currentTimeMillis());
	}

	// what the node does for a transaction: keeps it by hash and has the actuator apply it in a block
	public TransactionInfoWrapper apply(ECKeyPair sender, Evfs.ContractEVFS contract, long timestamp) throws Exception {
		// The hash is sha3 of the contract bytes followed by System.nanoTime, so identical
		// contracts sent one after another still get different hashes and so different file ids.
		// The timestamp given goes only into the body.
		Transaction.TransactionInfo tx = Transaction.TransactionInfo.newBuilder()
				.setHash(ByteString.copyFrom(mcore.getCrypto().sha3(BytesHelper.appendBytes(contract.toByteArray(),
						BytesHelper.longToBytes(System.nanoTime())))))
				.setBody(Transaction.TransactionBody.newBuilder().setAddress(address(sender)).setTimestamp(timestamp)
						.setData(contract.toByteString()))
				.build();
		mcore.getTransactionHandler().transactions.put(tx.getHash(), tx);
		ApplyBlockContext block = new ApplyBlockContext();
		// Only the root account is preloaded into the block context. The sender's account is
		// loaded fresh and passed to execute directly.
		block.getAccounts().put(ActuatorConfig.evfs_root_address_BS, account(ActuatorConfig.evfs_root_address_BS));
		TransactionInfoWrapper transactionInfoW = new TransactionInfoWrapper(tx);
		// The ByteString that execute returns is dropped. Callers read the hash and the refusal
		// reason from the returned wrapper instead.
		actuator.execute(account(tx.getBody().getAddress()), transactionInfoW, block);
		return transactionInfoW;
	}

	/**
	 * Each call builds a new wrapper over the handler's account and attaches the state trie, so
	 * getStorage sees what earlier applies wrote.
	 */
	public AccountInfoWrapper account(ByteString address) {
		AccountInfoWrapper account = new AccountInfoWrapper(mcore.getAccountHandler().getAccount(address));
		account.loadStorageTrie(mcore.getStateTrie());
		return account;
	}

	/**
	 * The record lives under the owner's account, keyed by the file id bytes, not under the root
	 * account.
	 */
	public Filestore.FileStorageInfo stored(ByteString owner, ByteString file) throws Exception {
		return Filestore.FileStorageInfo.parseFrom(account(owner).getStorage(file.toByteArray()));
	}

	/**
	 * Only encFileInfo is encrypted. The rest of the record, such as authorised addresses, freeze
	 * and reviewers, is read directly from stored.
	 */
	public Filestore.FileInfo fileInfo(Filestore.FileStorageInfo stored) throws Exception {
		return Filestore.FileInfo.parseFrom(mcore.getCrypto().desDecode(stored.getEncFileInfo().toByteArray(), desKey));
	}

	/**
	 * web3j derives the 20-byte address from the public key as hex. This returns it as raw bytes,
	 * the form used in transaction bodies and reviewer lists.
	 */
	public static ByteString address(ECKeyPair key) {
		return ByteString.copyFrom(Numeric.hexStringToByteArray(Keys.getAddress(key)));
	}

	/**
	 * Lowercase hex with no 0x prefix.
	 */
	static String hex(ByteString bytes) {
		return Numeric.toHexStringNoPrefix(bytes.toByteArray());
	}
}
