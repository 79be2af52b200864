/*
 * Pre-checks file-store contract transactions before they run. The checking methods read one
 * operation's payload from the contract and look up the stored file record keyed by its file hash.
 * When a rule fails, they call setTxInvalid on the transaction wrapper with a reason and return
 * without throwing. Authorise, freeze and delete-apply read the record from the sender's own
 * storage. Confirm-upload and delete-confirm instead fetch the transaction stored under the file
 * hash and load the storage of that transaction's address from the state trie.
 */
package org.bradetix.mcore.actuators.evfs.handler;

import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.actuators.evfs.gens.Filestore;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreTxVerifyHandler {
	private static final Logger log = LoggerFactory.getLogger(FileStoreTxVerifyHandler.class);
	
	/**
	 * The body is empty, so every upload apply passes this check.
	 */
	public static void fileUploadApplyVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
	}

	public static void fileAuthorizeVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		byte[] fileHashBytes = contractEVFS.getFileAuthoriseOpData().getFileHash().toByteArray();
		if (fileHashBytes == null || fileHashBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, fileHash can not be null");
			return;
		}

		// The record must already exist in the sender's own storage under the hash key. As the
		// last step, it needs no return after marking the tx invalid.
		byte[] fiBytes = sender.getStorage(fileHashBytes);
		if (fiBytes == null || fiBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, no such file");
		}
	}

	public static void confirmFileUploadVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		byte[] fileHashBytes = contractEVFS.getConfirmFileUplaodData().getFileHash().toByteArray();
		if (fileHashBytes == null || fileHashBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, fileHash can not be null");
		} else {
			// the file record lives in the storage of the account that sent the upload apply tx
			Transaction.TransactionInfo oApplyTx=mcore.getTransactionHandler().getTransaction(fileHashBytes);
			// The file hash is used as the key of a stored transaction, and that transaction's
			// body address names the account whose storage is searched.
			Account.AccountInfo.Builder ownerB=mcore.getAccountHandler().getAccount(oApplyTx.getBody().getAddress());
			AccountInfoWrapper ownerBW = new AccountInfoWrapper(ownerB);
			// The wrapper is built fresh, so its storage trie has to be loaded from the state trie
			// before getStorage can find the record.
			ownerBW.loadStorageTrie(mcore.getStateTrie());
			byte[] fiBytes = ownerBW.getStorage(fileHashBytes);
			if (fiBytes == null || fiBytes.length == 0) {
				transactionInfoW.setTxInvalid("parameter invalid, no such file");
			}
		}
	}

	public static void fileFreezeOpVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		
		byte[] fileHashBytes = contractEVFS.getFileFreezeOpData().getFileHash().toByteArray();
		if (fileHashBytes == null || fileHashBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, fileHash can not be null");
			return;
		}

		// A freeze is only accepted for a file recorded in the sender's storage, not in any other
		// account's.
		byte[] fiBytes = sender.getStorage(fileHashBytes);
		if (fiBytes == null || fiBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, no such file");
		}
		
	}

	public static void fileDeleteApplyVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		// The address list is checked first, so an empty list is reported even when the hash is
		// empty too.
		if (contractEVFS.getFileDeleteApplyData().getAddrsCount() == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, addrs must not be empty");
			return;
		}
		byte[] fileHashBytes = contractEVFS.getFileDeleteApplyData().getFileHash().toByteArray();
		if (fileHashBytes == null || fileHashBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, fileHash can not be null");
			return;
		} 
		byte[] fiBytes = sender.getStorage(fileHashBytes);
		if (fiBytes == null || fiBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, no such file");
			return;
		}
		// A malformed record makes parseFrom throw, and that exception propagates instead of
		// marking the tx invalid.
		Filestore.FileStorageInfo fsi=Filestore.FileStorageInfo.parseFrom(fiBytes);
		if(fsi.getIsDel()) {
			transactionInfoW.setTxInvalid("file is deleted!");
		} 
	}

	public static void fileDeleteConfirmVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {
		
		byte[] fileHashBytes = contractEVFS.getFileDeleteConfirmData().getFileHash().toByteArray();
		if (fileHashBytes == null || fileHashBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, fileHash can not be null");
			return;
		} 
		
		// Unlike delete apply, the record comes from the account that sent the transaction stored
		// under the file hash, not from the confirmer's storage.
		Transaction.TransactionInfo oApplyTx=mcore.getTransactionHandler().getTransaction(fileHashBytes);
		Account.AccountInfo.Builder ownerB=mcore.getAccountHandler().getAccount(oApplyTx.getBody().getAddress());
		AccountInfoWrapper ownerBW = new AccountInfoWrapper(ownerB);
		ownerBW.loadStorageTrie(mcore.getStateTrie());
		byte[] fiBytes = ownerBW.getStorage(fileHashBytes);
		if (fiBytes == null || fiBytes.length == 0) {
			transactionInfoW.setTxInvalid("parameter invalid, no such file");
			return;
		}
		Filestore.FileStorageInfo fsi=Filestore.FileStorageInfo.parseFrom(fiBytes);
		if(fsi.getIsDel()) {
			transactionInfoW.setTxInvalid("file is deleted!");
			return;
		}
		
		// Only addresses in the record's delete reviewer list may confirm; the sender's raw
		// address ByteString is compared.
		if(!fsi.getDelReviewerList().contains(sender.getInfo().getAddress())) {
			transactionInfoW.setTxInvalid("not in confirm user");
			return;
		} 
		
		// Both vote maps are keyed by the hex string of the address, so a reviewer who already has
		// an entry in either map, for example a refusal, cannot confirm again.
		if((fsi.getAgreeRecordMap().get(mcore.getCrypto().bytesToHexStr(sender.getInfo().getAddress().toByteArray()))!=null)||fsi.getRefuseRecordMap().get(mcore.getCrypto().bytesToHexStr(sender.getInfo().getAddress().toByteArray()))!=null) {
			transactionInfoW.setTxInvalid("you have already confirmed!");
			return;
		} 
		// Once the refuse map holds at least one entry, a confirm with type 1 is rejected, while
		// other type values still pass.
		if(fsi.getRefuseRecordCount()>0&&contractEVFS.getFileDeleteConfirmData().getType()==1) {
			transactionInfoW.setTxInvalid("delete was refused!");
			return;
		}
	}

	/**
	 * The body is empty, so every data store passes this check.
	 */
	public static void dataStoreVerify(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception {

	}
}
