package onight.tfw.ntrans.api.annotation;

/**
 * Stand-in for the onight tfw framework's annotation by which the host injects a named service.
 */
public @interface ActorRequire {
	String name();

	String scope();
}
