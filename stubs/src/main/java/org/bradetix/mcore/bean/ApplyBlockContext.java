package org.bradetix.mcore.bean;

import java.util.HashMap;
import java.util.Map;

import com.google.protobuf.ByteString;

import lombok.Data;

import org.bradetix.mcore.concurrent.AccountInfoWrapper;

/**
 * Stand-in for the mcore chain node's block being applied: the accounts loaded for it, by address.
 */
@Data
public class ApplyBlockContext {
	final Map<ByteString, AccountInfoWrapper> accounts = new HashMap<>();
}
