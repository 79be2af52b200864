/*
 * Holds EVFS and account settings as static constants, each read once from configuration with a
 * default when the property is absent.
 */
package org.bradetix.mcore.actuators.evfs.core;

import onight.tfw.outils.conf.PropHelper;

public class TConfig {
	public final static PropHelper prop = new PropHelper(null);
	
	public final static String coinbase_account_private_key = prop.get("org.bradetix.account.coinbase.key", "YOUR_COINBASE_PRIVATE_KEY");

	public final static String evfs_storage_checkkey_version = prop.get("org.bradetix.account.evfs.checkkey.version", "v1.0");

	public final static String evfs_storage_chainkey_encrypt = prop.get("org.bradetix.account.evfs.chainkey.encrypt",
			"YOUR_ENCRYPTED_CHAIN_KEY");

	/**
	 * Stays a string with a unit suffix; nothing here parses it into bytes.
	 */
	public final static String file_part_maxsize = prop.get("org.bradetix.evfs.part.maxsize", "16M");
	
	/**
	 * Only the exact lowercase value "on" enables the filter, so "ON" or a missing property leaves
	 * it off.
	 */
	public final static boolean isEnableFilter=("on".equals(prop.get("org.bc.evfs.action.filter", "off")));
}
