package onight.osgi.annotation;

/**
 * Stand-in for the onight tfw framework's annotation that marks an actor for registration.
 */
public @interface NActorProvider {
}
