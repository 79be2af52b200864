package onight.tfw.ojpa.api.annotations;

/**
 * Stand-in for the onight tfw framework's annotation naming the DAO class the host makes for a
 * field.
 */
public @interface StoreDAO {
	String target();

	Class<?> daoClass();
}
