package ixsara.rj_language.ast.formatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Readable spellings of the arguments behind call instances, keyed by instance name.
 */
public final class ArgumentDisplayNames {

	/**
	 * Static and shared across threads; entries stay until clear() is called.
	 */
	private static final Map<String, String> ARGUMENTS = new ConcurrentHashMap<>();

	private ArgumentDisplayNames() { }

	/**
	 * A later call for the same instance replaces the earlier code.
	 */
	public static void recordArgument(String instanceName, String code) {
		ARGUMENTS.put(instanceName, code);
	}

	public static void clear() {
		ARGUMENTS.clear();
	}

	static String argumentCode(String instanceName) {
		return ARGUMENTS.get(instanceName);
	}

}
