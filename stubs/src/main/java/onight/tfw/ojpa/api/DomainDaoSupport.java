package onight.tfw.ojpa.api;

/**
 * Stand-in for the onight tfw framework's DAO type, which the host hands to a data access bean.
 */
public interface DomainDaoSupport {
	String getDomainName();
}
