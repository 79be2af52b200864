package onight.tfw.ojpa.api;

/**
 * Stand-in for the onight tfw framework's description of a storage service that a DAO is made for.
 */
public class ServiceSpec {
}
