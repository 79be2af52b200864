package onight.tfw.outils.conf;

/**
 * Stand-in for the onight tfw framework's settings reader: reads system properties.
 */
public class PropHelper {
	public PropHelper(Object context) {
	}

	public String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public int get(String key, int defaultValue) {
		return Integer.getInteger(key, defaultValue);
	}
}
