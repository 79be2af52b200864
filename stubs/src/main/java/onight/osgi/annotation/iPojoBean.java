package onight.osgi.annotation;

/**
 * Stand-in for the onight tfw framework's annotation that marks an iPOJO bean.
 */
public @interface iPojoBean {
}
