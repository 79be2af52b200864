/*
 * Turns EVFS contract operations into account-storage updates: upload apply, authorisation
 * changes, upload confirmation, freeze, delete apply, delete confirmation and a nonce-only data
 * store call. Upload apply decrypts the client's file description with a DES key that is itself
 * decrypted by a versioned chain private key. It splits the file into slices and assigns node
 * replicas to each slice. It then stores the re-encrypted FileStorageInfo in the sender's storage
 * under the apply transaction hash and appends that hash to the root account's "All_Files" index.
 * The later handlers take that hash as the file id, reload the record from the apply sender's
 * storage, change it and put the owner wrapper into the transaction's touched accounts. Every
 * handler increments the sender nonce before doing anything else.
 */
package org.bradetix.mcore.actuators.evfs.handler;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.mcore.actuator.ActuatorConfig;
import org.bradetix.mcore.actuators.evfs.core.TConfig;
import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.actuators.evfs.gens.Filestore;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Chain;
import org.bradetix.mcore.model.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreTxHandler {
	private static final Logger log = LoggerFactory.getLogger(FileStoreTxHandler.class);

	/**
	 * Builds the full slice and replica layout for a new file and records it. Every position
	 * choice is derived from the transaction timestamp and hash, not from a random source, so the
	 * layout depends only on the transaction and the configured part size.
	 */
	public static ByteString fileUploadApplyHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		// Each branch below overwrites this default. The suffix sets the unit: "4M" gives 4 * 1024
		// * 1024 = 4194304 and "512K" gives 524288.
		long partMaxSize = 8388608;
		String strsize = TConfig.file_part_maxsize;
		if (StringUtils.endsWithIgnoreCase(strsize, "M")) {
			partMaxSize = Long.parseLong(strsize.trim().substring(0, strsize.length() - 1)) * 1024 * 1024;
		} else if (StringUtils.endsWithIgnoreCase(strsize, "K")) {
			partMaxSize = Long.parseLong(strsize.trim().substring(0, strsize.length() - 1)) * 1024;
		} else if (StringUtils.endsWithIgnoreCase(strsize, "G")) {
			partMaxSize = Long.parseLong(strsize.trim().substring(0, strsize.length() - 1)) * 1024 * 1024 * 1024;
		} else if (StringUtils.endsWithIgnoreCase(strsize, "B")) {
			// With a "B" suffix or no suffix, the value is parsed as an int, so it must fit in int
			// range.
			partMaxSize = Integer.parseInt(strsize.trim().substring(0, strsize.length() - 1));
		} else {
			partMaxSize = Integer.parseInt(strsize.trim());
		}
		Transaction.TransactionInfo transactionInfo = transactionInfoW.getTxinfo();
		// The request names the chain key version, and the same version is stored in the record so
		// later handlers can decrypt with the same key.
		Chain.ChainKey ck = mcore.getAccountHandler()
				.getChainkeyByVersion(contractEVFS.getFileUploadApplayData().getCKVersion());
		byte[] chainKeyPrivate = ck.getPrivateKey().toByteArray();
		sender.increAndGetNonce();
		AccountInfoWrapper rootAccountW = (AccountInfoWrapper) bcContext.getAccounts()
				.get(ActuatorConfig.evfs_root_address_BS);

		Evfs.EVFSFileUploadApplyData reqFileUploadData = contractEVFS.getFileUploadApplayData();
		// The DES key arrives encrypted for the chain key, and only its decrypted form can read
		// the encrypted file info.
		String desKey = new String(mcore.getCrypto().decrypt(chainKeyPrivate, reqFileUploadData.getDesKey().toByteArray()));
		byte[] fileInfoBytes = mcore.getCrypto().desDecode(reqFileUploadData.getEncFileInfo().toByteArray(), desKey);
		Evfs.EVFSFileUploadApplyData.FileInfoData reqFileInfoData = Evfs.EVFSFileUploadApplyData.FileInfoData.parseFrom(fileInfoBytes);

		int size = reqFileInfoData.getFileSize();
		ByteString[] nodes = new ByteString[reqFileInfoData.getNodeUrlsList().size()];
		reqFileInfoData.getNodeUrlsList().toArray(nodes);
		// At least one storage node URL is required, because later slice assignment divides and
		// takes modulo by the node count.
		if (nodes.length == 0) {
			throw new RuntimeException("dpos not ready");
		}
		Filestore.FileInfo.Builder fileInfo = Filestore.FileInfo.newBuilder();
		fileInfo.setFrom(mcore.getCrypto().bytesToHexStr(transactionInfo.getBody().getAddress().toByteArray()));
		fileInfo.setFileSize(size);
		fileInfo.setFilename(reqFileInfoData.getFilename());
		fileInfo.setFileDesc(reqFileInfoData.getFileDesc());
		fileInfo.setDomain(reqFileInfoData.getDomain());
		fileInfo.setSymbol721C(reqFileInfoData.getSymbol721C());
		fileInfo.setRepeatCount(reqFileInfoData.getRepeatCount());

		int offset = 0;
		int sliceCount = reqFileInfoData.getSliceCount();
		// A slice count of zero or below falls back to 10 slices.
		if (sliceCount <= 0) {
			sliceCount = 10;
		}
		// Example: a 104857600-byte file with 10 slices gives 10485760. That exceeds an 8M limit
		// (8388608), so the part size becomes 8388608 and the slice count becomes ceil(12.5) = 13.
		int partSize = size / sliceCount;
		if (partSize > partMaxSize) {
			partSize = (int) partMaxSize;
			sliceCount = (int) Math.ceil((double) size / partMaxSize);
		}
		fileInfo.setSliceCount(sliceCount);
		// node indexes holding a replica of each slice
		List<List<Integer>> repBySlice = new ArrayList<>();
		// Each slice starts with every node index repeated ceil(rep / nodes) times, so its list
		// always holds at least rep entries before trimming.
		int rep = Math.max(1, reqFileInfoData.getRepeatCount());
		for (int i = 0; i < sliceCount; i++) {
			List<Integer> ps = new ArrayList<>();
			double k = Math.ceil((double) rep / nodes.length);
			for (int m = 0; m < k; m++) {
				for (int j = 0; j < nodes.length; j++) {
					ps.add(j);
				}
			}
			repBySlice.add(ps);
		}
		// This is how many slices each node is dropped from. Example: 3 nodes, rep 2, 6 slices
		// gives (3-2)*(6/3) = 2. When rep exceeds the node count the value is negative and both
		// removal loops are skipped.
		int delCC = (nodes.length - rep) * (sliceCount / nodes.length);
		for (int nodeid = 0; nodeid < nodes.length; nodeid++) {
			int trycc = 0;
			int d = 0;
			// The slice index here is the same on every iteration, so this loop removes the node
			// from at most that one slice. It only removes from lists still longer than rep.
			for (d = 0; d < delCC && trycc < (rep * sliceCount * 10); trycc++) {
				int ran_del_idx = Math.abs((int) (transactionInfo.getBody().getTimestamp() % sliceCount));
				List<Integer> ps = repBySlice.get(ran_del_idx);
				if (ps.size() > rep) {
					for (int di = 0; di < ps.size(); di++) {
						if (ps.get(di) == nodeid) {
							ps.remove(di);
							d++;
							break;
						}
					}
				}
			}
			trycc = 0;
			// This second pass walks slices in order from a timestamp-derived start, wrapping with
			// modulo. It stops when the node's quota is met or after rep * sliceCount * 10 tries.
			int startX = Math.abs((int) transactionInfo.getBody().getTimestamp());

			for (; d < delCC && trycc < (rep * sliceCount * 10); trycc++) {
				int ran_del_idx = startX % sliceCount;
				List<Integer> ps = repBySlice.get(ran_del_idx);
				if (ps.size() > rep) {
					for (int di = 0; di < ps.size(); di++) {
						if (ps.get(di) == nodeid) {
							ps.remove(di);
							d++;
							break;
						}
					}
				}
				startX++;
			}

		}
		// Any slice still holding more than rep node entries is trimmed at a timestamp-derived
		// index until exactly rep remain.
		for (int i = 0; i < sliceCount; i++) {
			List<Integer> ps = repBySlice.get(i);
			while (ps.size() > rep) {
				int delX = Math.abs((int) transactionInfo.getBody().getTimestamp());
				int idx = delX % ps.size();
				ps.remove(idx);
			}
		}

		for (int i = 0; i < sliceCount; i++) {
			Filestore.FileSegment.Builder fp = Filestore.FileSegment.newBuilder();
			fp.setIndex(i);
			fp.setSkip(offset);
			fp.setSize(partSize);
			// The last slice takes whatever remains after the earlier slices. Example: a 5-byte
			// file with 10 slices has part size 0, so slices 0 to 8 are empty and slice 9 holds
			// all 5 bytes.
			if (i == sliceCount - 1) {
				fp.setSize(size - offset);
			}
			// The segment id hashes the filename, transaction hash, slice index and timestamp, so
			// it is unique per slice of this upload. Confirmation later matches segments by this
			// id.
			fp.setSegmentUuid(mcore.getCrypto().bytesToHexStr(mcore.getCrypto().sha3(
					(reqFileInfoData.getFilename() + transactionInfo.getHash().toStringUtf8() + i + transactionInfo.getBody().getTimestamp())
							.getBytes())));
			List<Integer> ps = repBySlice.get(i);
			for (int j = 0; j < ps.size(); j++) {
				// Each replica gets its own storage name from a hash that also includes the
				// replica position j. The deletion task later uses these names as file names on
				// disk.
				String nodeUrl = nodes[ps.get(j) % nodes.length].toStringUtf8();
				Filestore.StoreNodeInfo.Builder storeNodeInfo = Filestore.StoreNodeInfo.newBuilder();
				storeNodeInfo.setFileStoreName(
						mcore.getCrypto()
								.bytesToHexStr(
										mcore.getCrypto()
												.sha3(
														(reqFileInfoData.getFilename() + transactionInfo.getBody().getTimestamp() + i
																+ j + transactionInfo.getHash().toStringUtf8())
																		.getBytes())));
				storeNodeInfo.setNodesCoAddress(nodeUrl);
				storeNodeInfo.setNodesUrl(nodeUrl);
				fp.addStoreNodeInfo(storeNodeInfo);
			}
			fp.setCompress(reqFileInfoData.getCompress());
			offset += partSize;
			fileInfo.addParts(fp);
		}

		fileInfo.setTotalVolumeCount(reqFileInfoData.getTotalVolumeCount());
		fileInfo.setStoreDeadLine(reqFileInfoData.getStoreDeadLine());
		fileInfo.setOnChainDeadLine(reqFileInfoData.getOnChainDeadLine());
		fileInfo.setFileSign(reqFileInfoData.getFileSign());
		fileInfo.setExData(reqFileInfoData.getExData());
		Filestore.FileStorageInfo.Builder fileStoreB = Filestore.FileStorageInfo.newBuilder();
		// The built FileInfo is encrypted again with the same DES key. The stored desKey keeps the
		// still-encrypted bytes from the request.
		ByteString ecFile = ByteString.copyFrom(mcore.getCrypto().desEncode(fileInfo.build().toByteArray(), desKey));
		fileStoreB.setEncFileInfo(ecFile);
		// The uploader and the client address start as the only authorised addresses, both written
		// as hex.
		fileStoreB.addAuthoriseAddrs(fileInfo.getFrom());
		fileStoreB.addAuthoriseAddrs(mcore.getCrypto().bytesToHexStr(reqFileUploadData.getClientAddr().toByteArray()));
		fileStoreB.setDesKey(reqFileUploadData.getDesKey());
		fileStoreB.setFreeze(false);
		fileStoreB.setOwner(fileInfo.getFrom());
		fileStoreB.setCKVersion(reqFileUploadData.getCKVersion());
		ByteString txHash = transactionInfo.getHash();
		// The record is keyed by the apply transaction hash. That hash is the fileHash the other
		// handlers receive.
		sender.putStorage(txHash.toByteArray(), fileStoreB.build().toByteArray());
		// The root account keeps one FileTrunk listing every applied file hash. It is created on
		// first use and appended to on each later upload.
		byte[] bb = rootAccountW.getStorage("All_Files".getBytes());
		Filestore.FileTrunk.Builder fileTrunkBuilder = null;
		if (bb == null) {
			fileTrunkBuilder = Filestore.FileTrunk.newBuilder();
		} else {
			fileTrunkBuilder = Filestore.FileTrunk.parseFrom(bb).toBuilder();
		}
		fileTrunkBuilder.addFileIdx(txHash);
		rootAccountW.putStorage("All_Files".getBytes(), fileTrunkBuilder.build().toByteArray());
		// Returns the encrypted file info as hex text encoded to bytes.
		return ByteString.copyFrom(mcore.getCrypto().bytesToHexStr(ecFile.toByteArray()).getBytes());
	}

	/**
	 * Changes the authorised address list of a file record held in the sender's own storage.
	 * Additions are applied before removals, so an address in both lists ends up removed.
	 */
	public static ByteString fileAuthorizeHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		List<ByteString> adds = contractEVFS.getFileAuthoriseOpData().getAddAddrsList();
		List<ByteString> removes = contractEVFS.getFileAuthoriseOpData().getRemoveAddrsList();
		byte[] fileHashBytes = contractEVFS.getFileAuthoriseOpData().getFileHash().toByteArray();
		sender.increAndGetNonce();
		byte[] fiBytes = sender.getStorage(fileHashBytes);
		Filestore.FileStorageInfo.Builder fileStoreInfoB = Filestore.FileStorageInfo.newBuilder();
		fileStoreInfoB.mergeFrom(fiBytes);
		// Once either list is non-empty the result is a HashSet, so duplicates collapse and the
		// stored order is not kept.
		Collection<String> col = merge(fileStoreInfoB.getAuthoriseAddrsList(), adds, mcore.getCrypto());
		col = remove(col, removes, mcore.getCrypto());
		fileStoreInfoB.clearAuthoriseAddrs();
		fileStoreInfoB.addAllAuthoriseAddrs(col);
		sender.putStorage(fileHashBytes, fileStoreInfoB.build().toByteArray());
		return ByteString.EMPTY;
	}

	/**
	 * Adds the client's per-slice signatures and secret keys to a file already applied for. The
	 * stored record is read from the owner of the original apply transaction, not from the sender.
	 */
	public static ByteString confirmFileUploadHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		byte[] fileHash = contractEVFS.getConfirmFileUplaodData().getFileHash().toByteArray();

		sender.increAndGetNonce();

		// The file hash is the apply transaction hash, so that transaction's sender is the account
		// whose storage holds the record.
		Transaction.TransactionInfo oApplyTx = mcore.getTransactionHandler().getTransaction(fileHash);
		Account.AccountInfo.Builder ownerB = mcore.getAccountHandler().getAccount(oApplyTx.getBody().getAddress());
		AccountInfoWrapper ownerBW = new AccountInfoWrapper(ownerB);
		// A fresh wrapper needs its storage trie loaded from the state trie before getStorage can
		// read the record.
		ownerBW.loadStorageTrie(mcore.getStateTrie());
		byte[] fiBytes = ownerBW.getStorage(fileHash);
		Filestore.FileStorageInfo.Builder fileStoreInfoB = Filestore.FileStorageInfo.newBuilder();
		fileStoreInfoB.mergeFrom(fiBytes);
		Chain.ChainKey ck = mcore.getAccountHandler().getChainkeyByVersion(fileStoreInfoB.getCKVersion());
		byte[] chainKeyPrivate = ck.getPrivateKey().toByteArray();
		String deskey = new String(
				mcore.getCrypto().decrypt(chainKeyPrivate, fileStoreInfoB.getDesKey().toByteArray()));
		byte[] fileInfoData = mcore.getCrypto().desDecode(fileStoreInfoB.getEncFileInfo().toByteArray(), deskey);
		Filestore.FileInfo.Builder storeFileInfoB = Filestore.FileInfo.newBuilder().mergeFrom(fileInfoData);
		// The confirmation payload must be encrypted with the same DES key that was recovered from
		// the stored record.
		Filestore.FileInfo reqFileInfo = Filestore.FileInfo.parseFrom(mcore.getCrypto().desDecode(
				contractEVFS.getConfirmFileUplaodData().getEncFileInfo().toByteArray(), deskey));
		storeFileInfoB.setFileSign(reqFileInfo.getFileSign());
		storeFileInfoB.setExData(reqFileInfo.getExData());
		List<Filestore.FileSegment> list = new ArrayList<>();
		for (Filestore.FileSegment fs : storeFileInfoB.getPartsList()) {
			Filestore.FileSegment.Builder fsb = fs.toBuilder();
			// Segments are matched by segment uuid. Stored segments with no match keep their
			// fields, and if several request segments share a uuid the last one wins.
			for (Filestore.FileSegment fss : reqFileInfo.getPartsList()) {
				if (fs.getSegmentUuid().equals(fss.getSegmentUuid())) {
					fsb.setPartSign(fss.getPartSign());
					fsb.setSegmentSecretKey(fss.getSegmentSecretKey());
				}
			}
			list.add(fsb.build());
		}
		storeFileInfoB.clearParts().addAllParts(list);
		fileStoreInfoB.setEncFileInfo(
				ByteString.copyFrom(mcore.getCrypto().desEncode(storeFileInfoB.build().toByteArray(), deskey)));
		ownerBW.putStorage(fileHash, fileStoreInfoB.build().toByteArray());
		// Adding the owner to the touched accounts lets the changed owner storage be committed
		// with this transaction.
		transactionInfoW.getTouchAccounts().put(ownerB.getAddress(), ownerBW);
		return ByteString.EMPTY;
	}

	/**
	 * Sets or clears the freeze flag on the owner's file record.
	 */
	public static ByteString fileFreezeOpHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		byte[] fileHash = contractEVFS.getFileFreezeOpData().getFileHash().toByteArray();
		sender.increAndGetNonce();
		Transaction.TransactionInfo oApplyTx = mcore.getTransactionHandler().getTransaction(fileHash);
		Account.AccountInfo.Builder ownerB = mcore.getAccountHandler().getAccount(oApplyTx.getBody().getAddress());
		AccountInfoWrapper ownerBW = new AccountInfoWrapper(ownerB);
		ownerBW.loadStorageTrie(mcore.getStateTrie());
		byte[] fiBytes = ownerBW.getStorage(fileHash);
		Filestore.FileStorageInfo.Builder fileStoreInfoB = Filestore.FileStorageInfo.newBuilder();
		fileStoreInfoB.mergeFrom(fiBytes);
		// Type 1 freezes the file. Any other value unfreezes it.
		fileStoreInfoB.setFreeze(contractEVFS.getFileFreezeOpData().getType() == 1);
		ownerBW.putStorage(fileHash, fileStoreInfoB.build().toByteArray());
		transactionInfoW.getTouchAccounts().put(ownerB.getAddress(), ownerBW);
		return ByteString.EMPTY;
	}

	/**
	 * Adds the requested reviewer addresses to the owner's file record.
	 */
	public static ByteString fileDeleteApplyHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		// 文件删除发起
		byte[] fileHash = contractEVFS.getFileDeleteApplyData().getFileHash().toByteArray();
		sender.increAndGetNonce();

		Transaction.TransactionInfo oApplyTx = mcore.getTransactionHandler().getTransaction(fileHash);
		Account.AccountInfo.Builder ownerB = mcore.getAccountHandler().getAccount(oApplyTx.getBody().getAddress());
		AccountInfoWrapper ownerBW = new AccountInfoWrapper(ownerB);
		ownerBW.loadStorageTrie(mcore.getStateTrie());
		byte[] fiBytes = ownerBW.getStorage(fileHash);
		Filestore.FileStorageInfo.Builder fileStoreInfoB = Filestore.FileStorageInfo.newBuilder();
		fileStoreInfoB.mergeFrom(fiBytes);
		// Addresses are appended, so repeated applies or repeated addresses add duplicate reviewer
		// entries.
		fileStoreInfoB.addAllDelReviewer(contractEVFS.getFileDeleteApplyData().getAddrsList());
		ownerBW.putStorage(fileHash, fileStoreInfoB.build().toByteArray());
		transactionInfoW.getTouchAccounts().put(ownerB.getAddress(), ownerBW);
		return ByteString.EMPTY;
	}

	/**
	 * Records one reviewer's vote and, once enough agreements exist, marks the file deleted and
	 * removes its slice files locally.
	 */
	public static ByteString fileDeleteConfirmHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		// 文件删除确认
		byte[] fileHash = contractEVFS.getFileDeleteConfirmData().getFileHash().toByteArray();
		sender.increAndGetNonce();

		Transaction.TransactionInfo oApplyTx = mcore.getTransactionHandler().getTransaction(fileHash);
		Account.AccountInfo.Builder ownerB = mcore.getAccountHandler().getAccount(oApplyTx.getBody().getAddress());
		AccountInfoWrapper ownerBW = new AccountInfoWrapper(ownerB);
		ownerBW.loadStorageTrie(mcore.getStateTrie());
		byte[] fiBytes = ownerBW.getStorage(fileHash);
		Filestore.FileStorageInfo.Builder fileStoreInfoB = Filestore.FileStorageInfo.newBuilder();
		fileStoreInfoB.mergeFrom(fiBytes);
		// Both votes are keyed by the sender's hex address and hold the vote transaction hash, so
		// a second vote by the same address replaces its earlier entry in that map.
		if (contractEVFS.getFileDeleteConfirmData().getType() == 1) {
			// 同意
			fileStoreInfoB.putAgreeRecord(mcore.getCrypto().bytesToHexStr(sender.getInfo().getAddress().toByteArray()),
					mcore.getCrypto().bytesToHexStr(transactionInfoW.getTxinfo().getHash().toByteArray()));
		} else {
			// 拒绝
			fileStoreInfoB.putRefuseRecord(mcore.getCrypto().bytesToHexStr(sender.getInfo().getAddress().toByteArray()),
					mcore.getCrypto().bytesToHexStr(transactionInfoW.getTxinfo().getHash().toByteArray()));
		}

		// Only the counts are compared, not the addresses in them. With no reviewers recorded, a
		// refusal still leaves both counts at zero and marks the file deleted.
		if (fileStoreInfoB.getAgreeRecordCount() == fileStoreInfoB.getDelReviewerCount()) {
			fileStoreInfoB.setIsDel(true);

			byte[] deskey = mcore.getCrypto().decrypt(
					mcore.getAccountHandler().getChainkeyByVersion(fileStoreInfoB.getCKVersion()).getPrivateKey()
							.toByteArray(),
					fileStoreInfoB.getDesKey().toByteArray());

			byte[] fdata = mcore.getCrypto().desDecode(fileStoreInfoB.getEncFileInfo().toByteArray(),
					new String(deskey));
			Filestore.FileInfo ff = Filestore.FileInfo.parseFrom(fdata);

			// Collects the storage name of every replica of every slice. These names are the file
			// names the deletion task removes.
			List<String> list = new ArrayList<>();
			ff.getPartsList().stream().forEach(part -> {
				part.getStoreNodeInfoList().stream().forEach(e -> {
					list.add(e.getFileStoreName());
				});
			});

			// 删除文件
			new Thread(new FileDeleteTask(list), "File_Delete_Thread").start();
		}

		// The updated record is written whether or not deletion started. Local file removal runs
		// on its own thread and does not hold up this transaction.
		ownerBW.putStorage(fileHash, fileStoreInfoB.build().toByteArray());
		transactionInfoW.getTouchAccounts().put(ownerB.getAddress(), ownerBW);
		return ByteString.EMPTY;
	}

	/**
	 * Only advances the sender nonce. It writes no file data and returns an empty result.
	 */
	public static ByteString dataStoreHandle(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext, MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		sender.increAndGetNonce();

		return ByteString.EMPTY;
	}

	/**
	 * Empty or null additions return the original collection itself. Otherwise a new set is
	 * returned, holding the originals plus the hex-encoded additions.
	 */
	private static Collection<String> merge(Collection<String> originList, List<ByteString> ls, ICryptoHandler crypto) {
		if (ls == null || ls.size() == 0) {
			return originList;
		}
		Set<String> os = toSet(originList);
		Set<String> ad = bLToSet(ls, crypto);
		os.addAll(ad);
		return os;
	}

	/**
	 * Mirrors merge: nothing to remove returns the input as is, otherwise a new set without the
	 * hex-encoded addresses.
	 */
	private static Collection<String> remove(Collection<String> originList, List<ByteString> ls, ICryptoHandler crypto) {
		if (ls == null || ls.size() == 0) {
			return originList;
		}
		Set<String> os = toSet(originList);
		Set<String> ad = bLToSet(ls, crypto);
		os.removeAll(ad);
		return os;
	}

	/**
	 * Hex-encodes each address so it can be compared with the hex strings stored in the record.
	 */
	private static Set<String> bLToSet(Collection<ByteString> ls, ICryptoHandler crypto) {
		Set<String> sets = new HashSet<>();
		for (ByteString s : ls) {
			sets.add(crypto.bytesToHexStr(s.toByteArray()));
		}
		return sets;
	}

	/**
	 * Copies into a new HashSet so the caller can change it without touching the source
	 * collection.
	 */
	private static Set<String> toSet(Collection<String> set) {
		Set<String> sets = new HashSet<>();
		for (String s : set) {
			sets.add(s);
		}
		return sets;
	}

	/**
	 * Deletes slice replica files from the local db/evfs/segments directory, resolved against the
	 * working directory.
	 */
	public static class FileDeleteTask implements Runnable {

		private List<String> fileNames;

		public FileDeleteTask(List<String> fileNames) {
			this.fileNames = fileNames;
		}

		@Override
		public void run() {
			// deleteIfExists skips names with no file. An IOException is logged and the remaining
			// names are still processed.
			fileNames.stream().forEach(e -> {
				try {
					Files.deleteIfExists(Paths.get("db" + File.separator + "evfs" + File.separator + "segments"
							+ File.separator + e));
				} catch (IOException ex) {
					log.error("文件删除失败，fileName::" + e);
				}
			});
		}
	}

}
