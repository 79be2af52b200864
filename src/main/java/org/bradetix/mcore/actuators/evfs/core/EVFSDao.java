/*
 * Supplies the storage domain name for the EVFS object database DAO, built from two configuration
 * properties read on every call rather than cached.
 */
package org.bradetix.mcore.actuators.evfs.core;

import onight.tfw.ojpa.api.ServiceSpec;
import onight.tfw.outils.conf.PropHelper;

import org.bradetix.mcore.odb.ODBDao;

public class EVFSDao extends ODBDao {

	public EVFSDao(ServiceSpec serviceSpec) {
		super(serviceSpec);
	}

	@Override
	public String getDomainName() {
		// The domain is "evfs.." plus the slice number, with ".t" appended only when the timeslice
		// property equals 1, so both defaults give "evfs..1.t".
		if (new PropHelper(null).get("org.bradetix.mcore.backend.evfs.timeslice", 1) == 1) 
			return "evfs.." + new PropHelper(null).get("org.bradetix.mcore.backend.evfs.slice", 1) + ".t";
		else
			return "evfs.." + new PropHelper(null).get("org.bradetix.mcore.backend.evfs.slice", 1);
	}
}
