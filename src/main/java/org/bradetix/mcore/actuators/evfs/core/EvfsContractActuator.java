/*
 * Each ContractEVFS function selects a pair of static methods, a verify from
 * FileStoreTxVerifyHandler and a handle from FileStoreTxHandler, and execute runs them in that
 * order with the same MCoreServices.
 */
package org.bradetix.mcore.actuators.evfs.core;

import com.google.protobuf.ByteString;

import lombok.Data;
import onight.tfw.ntrans.api.annotation.ActorRequire;

import org.bradetix.mcore.actuators.evfs.gens.Evfs;
import org.bradetix.mcore.actuators.evfs.handler.FileStoreTxHandler;
import org.bradetix.mcore.actuators.evfs.handler.FileStoreTxVerifyHandler;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;

/**
 * Applies a transaction whose body data is a ContractEVFS: runs the verify method of the function it
 * names and, while the transaction stays valid, the matching handle method, whose result it returns.
 */
@Data
public class EvfsContractActuator {
	/**
	 * The framework injects this by name. A host without the framework must set it before execute.
	 */
	@ActorRequire(name = "MCoreServices", scope = "global")
	MCoreServices mcore;

	/**
	 * Matches the verify methods. They return nothing and report a refusal by setting a reason on
	 * the wrapper.
	 */
	interface Verify {
		void run(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW, MCoreServices mcore,
				Evfs.ContractEVFS contractEVFS) throws Exception;
	}

	interface Handle {
		ByteString run(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW, ApplyBlockContext bcContext,
				MCoreServices mcore, Evfs.ContractEVFS contractEVFS) throws Exception;
	}

	/**
	 * The sender is the account the handler works on. bcContext reaches only the handle step.
	 */
	public ByteString execute(AccountInfoWrapper sender, TransactionInfoWrapper transactionInfoW,
			ApplyBlockContext bcContext) throws Exception {
		// Data that does not parse as a ContractEVFS makes parseFrom throw before either step
		// runs.
		Evfs.ContractEVFS contractEVFS = Evfs.ContractEVFS.parseFrom(transactionInfoW.getTxinfo().getBody().getData());
		Verify verify;
		Handle handle;
		switch (contractEVFS.getFunction()) {
		case FILE_UPLOAD_APPLY:
			verify = FileStoreTxVerifyHandler::fileUploadApplyVerify;
			handle = FileStoreTxHandler::fileUploadApplyHandle;
			break;
		case FILE_AUTHORISE:
			verify = FileStoreTxVerifyHandler::fileAuthorizeVerify;
			handle = FileStoreTxHandler::fileAuthorizeHandle;
			break;
		case CONFIRM_FILE_UPLOAD:
			verify = FileStoreTxVerifyHandler::confirmFileUploadVerify;
			handle = FileStoreTxHandler::confirmFileUploadHandle;
			break;
		case FILE_FREEZE:
			verify = FileStoreTxVerifyHandler::fileFreezeOpVerify;
			handle = FileStoreTxHandler::fileFreezeOpHandle;
			break;
		case FILE_DELETE_APPLY:
			verify = FileStoreTxVerifyHandler::fileDeleteApplyVerify;
			handle = FileStoreTxHandler::fileDeleteApplyHandle;
			break;
		case FILE_DELETE_CONFIRM:
			verify = FileStoreTxVerifyHandler::fileDeleteConfirmVerify;
			handle = FileStoreTxHandler::fileDeleteConfirmHandle;
			break;
		// DATA_STORE and any unlisted function end here.
		default:
			verify = FileStoreTxVerifyHandler::dataStoreVerify;
			handle = FileStoreTxHandler::dataStoreHandle;
		}
		verify.run(sender, transactionInfoW, mcore, contractEVFS);
		// A refusal does not throw, so the reason is checked here. On a refusal the handle method,
		// which the tests show is what raises the sender's nonce, never runs, and an empty
		// ByteString is returned.
		if (transactionInfoW.getTxInvalid() != null) {
			return ByteString.EMPTY;
		}
		return handle.run(sender, transactionInfoW, bcContext, mcore, contractEVFS);
	}
}
