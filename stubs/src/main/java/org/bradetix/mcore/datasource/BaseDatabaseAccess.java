package org.bradetix.mcore.datasource;

/**
 * Stand-in for the mcore chain node's data access actor, registered by module and commands.
 */
public abstract class BaseDatabaseAccess {
	public abstract String[] getCmds();

	public abstract String getModule();
}
