package org.bradetix.mcore.api;

import onight.tfw.ojpa.api.DomainDaoSupport;

/**
 * Stand-in for the mcore chain node's object database DAO type.
 */
public interface ODBSupport extends DomainDaoSupport {
}
