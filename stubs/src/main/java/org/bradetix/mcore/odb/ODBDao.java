package org.bradetix.mcore.odb;

import lombok.Getter;
import onight.tfw.ojpa.api.ServiceSpec;

import org.bradetix.mcore.api.ODBSupport;

/**
 * Stand-in for the mcore chain node's object database DAO: a subclass names its domain.
 */
public abstract class ODBDao implements ODBSupport {
	@Getter
	final ServiceSpec serviceSpec;

	public ODBDao(ServiceSpec serviceSpec) {
		this.serviceSpec = serviceSpec;
	}
}
