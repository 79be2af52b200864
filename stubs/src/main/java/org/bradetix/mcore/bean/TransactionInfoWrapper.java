package org.bradetix.mcore.bean;

import java.util.HashMap;
import java.util.Map;

import com.google.protobuf.ByteString;

import lombok.Data;

import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Transaction;

/**
 * Stand-in for the mcore chain node's transaction under execution: the transaction, the accounts
 * it touched, and txInvalid, the reason given by setTxInvalid (null while the transaction stays
 * valid).
 */
@Data
public class TransactionInfoWrapper {
	final Transaction.TransactionInfo txinfo;

	final Map<ByteString, AccountInfoWrapper> touchAccounts = new HashMap<>();

	String txInvalid;
}
