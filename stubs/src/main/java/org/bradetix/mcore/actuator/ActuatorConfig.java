package org.bradetix.mcore.actuator;

import com.google.protobuf.ByteString;

/**
 * Stand-in for the mcore chain node's actuator settings: the address of the EVFS root account,
 * which keeps the list of all files.
 */
public class ActuatorConfig {
	public static ByteString evfs_root_address_BS = ByteString.copyFrom(new byte[20]);
}
