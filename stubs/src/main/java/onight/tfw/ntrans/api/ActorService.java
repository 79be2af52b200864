package onight.tfw.ntrans.api;

/**
 * Stand-in for the onight tfw framework's marker of a service that actors require.
 */
public interface ActorService {
}
