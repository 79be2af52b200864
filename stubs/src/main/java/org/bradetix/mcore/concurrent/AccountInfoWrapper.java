package org.bradetix.mcore.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.ByteString;

import lombok.Getter;

import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;

/**
 * Stand-in for the mcore chain node's account wrapper: the account, its nonce, and its storage in
 * the state trie, written through so that any wrapper of the same account reads it.
 */
public class AccountInfoWrapper {
	@Getter
	Account.AccountInfo.Builder info;

	Map<ByteString, byte[]> storage;

	public AccountInfoWrapper(Account.AccountInfo.Builder info) {
		this.info = info;
	}

	public long increAndGetNonce() {
		info.setNonce(info.getNonce() + 1);
		return info.getNonce();
	}

	public void loadStorageTrie(MCoreServices.StateTrie stateTrie) {
		storage = stateTrie.computeIfAbsent(info.getAddress(), a -> new ConcurrentHashMap<>());
	}

	public byte[] getStorage(byte[] key) {
		return storage.get(ByteString.copyFrom(key));
	}

	public void putStorage(byte[] key, byte[] value) {
		storage.put(ByteString.copyFrom(key), value);
	}
}
