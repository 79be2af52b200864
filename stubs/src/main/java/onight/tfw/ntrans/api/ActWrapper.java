package onight.tfw.ntrans.api;

/**
 * Stand-in for the onight tfw framework's wrapper of the actor a packet is routed to.
 */
public interface ActWrapper {
}
