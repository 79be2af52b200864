/*
 * Registers an EVFS data-access actor under the command "EVFSDAO" and module "EVFS". It holds an
 * injected database DAO meant to be an EVFSDao, and reports ready only once that DAO is present.
 */
package org.bradetix.mcore.actuators.evfs.core;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.ojpa.api.DomainDaoSupport;
import onight.tfw.ojpa.api.annotations.StoreDAO;

import org.apache.felix.ipojo.annotations.Instantiate;
import org.bradetix.mcore.api.ODBSupport;
import org.bradetix.mcore.datasource.BaseDatabaseAccess;

@NActorProvider
@Slf4j
@Data
@Instantiate(name = "evfs_contract_da")
public class EvfsContractDataAccess extends BaseDatabaseAccess {
	/**
	 * Declares the bc_db store with EVFSDao as its DAO class, so the domain name comes from
	 * EVFSDao.getDomainName.
	 */
	@StoreDAO(target = "bc_db", daoClass = EVFSDao.class)
	ODBSupport evfsDAO;

	public void onDaoServiceAllReady() {
		log.debug("token contract Data Access Ready");
	}

	@Override
	public String[] getCmds() {
		return new String[] { "EVFSDAO" };
	}

	@Override
	public String getModule() {
		return "EVFS";
	}

	/**
	 * Casting to ODBSupport throws ClassCastException for a DAO that does not implement it.
	 */
	public void setEvfsDAO(DomainDaoSupport dao) {
		evfsDAO = (ODBSupport) dao;
	}

	// ready once the injected DAO is an EVFSDao
	public boolean isReady() {
		if (evfsDAO != null && EVFSDao.class.isInstance(evfsDAO)) {
			return true;
		}
		return false;
	}
}
