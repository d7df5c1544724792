package ixsara.rj_language.ast.formatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the write receivers of call instances, used
 * when displaying field names.
 */
public final class FieldDisplayNames {

	/**
	 * Static and shared across threads, so clear() must run between separate uses to keep stale
	 * names from leaking into later output.
	 */
	private static final Map<String, String> WRITE_RECEIVERS = new ConcurrentHashMap<>();

	private FieldDisplayNames() { }

	/**
	 * The last receiver recorded for an instance wins.
	 */
	public static void recordWriteReceiver(String instanceName, String receiver) {
		WRITE_RECEIVERS.put(instanceName, receiver);
	}

	public static void clear() {
		WRITE_RECEIVERS.clear();
	}

	static String writeReceiver(String instanceName) {
		return WRITE_RECEIVERS.get(instanceName);
	}

}
