package org.bradetix.mcore.handler;

import java.util.HashMap;
import java.util.Map;

import com.google.protobuf.ByteString;

import lombok.Data;

import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.CryptoHandler;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Chain;
import org.bradetix.mcore.model.Transaction;

/**
 * Stand-in for the mcore chain node's services, plainly in memory: the crypto engine, accounts by
 * address, chain keys by version, transactions by hash, and the state trie holding each account's
 * storage.
 */
@Data
public class MCoreServices {
	ICryptoHandler crypto = new CryptoHandler();

	AccountHandler accountHandler = new AccountHandler();

	TransactionHandler transactionHandler = new TransactionHandler();

	StateTrie stateTrie = new StateTrie();

	public static class AccountHandler {
		final Map<ByteString, Account.AccountInfo.Builder> accounts = new HashMap<>();

		public final Map<String, Chain.ChainKey> chainKeys = new HashMap<>();

		public synchronized Account.AccountInfo.Builder getAccount(ByteString address) {
			return accounts.computeIfAbsent(address, a -> Account.AccountInfo.newBuilder().setAddress(a));
		}

		public Chain.ChainKey getChainkeyByVersion(String version) {
			return chainKeys.get(version);
		}
	}

	public static class TransactionHandler {
		public final Map<ByteString, Transaction.TransactionInfo> transactions = new HashMap<>();

		public Transaction.TransactionInfo getTransaction(byte[] hash) {
			return transactions.get(ByteString.copyFrom(hash));
		}
	}

	// each account's storage, by address
	public static class StateTrie extends HashMap<ByteString, Map<ByteString, byte[]>> {
	}
}
