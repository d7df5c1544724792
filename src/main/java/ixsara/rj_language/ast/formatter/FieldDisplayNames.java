package ixsara.rj_language.ast.formatter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the static fields and the write receivers of call instances, used
 * when displaying field names.
 */
public final class FieldDisplayNames {

	/**
	 * Static and shared across threads, so clear() must run between separate uses to keep stale
	 * names from leaking into later output.
	 */
	private static final Set<String> STATIC_FIELDS = ConcurrentHashMap.newKeySet();

	private static final Map<String, String> WRITE_RECEIVERS = new ConcurrentHashMap<>();

	private FieldDisplayNames() { }

	public static void recordStaticField(String name) {
		STATIC_FIELDS.add(name);
	}

	/**
	 * The last receiver recorded for an instance wins.
	 */
	public static void recordWriteReceiver(String instanceName, String receiver) {
		WRITE_RECEIVERS.put(instanceName, receiver);
	}

	public static void clear() {
		STATIC_FIELDS.clear();
		WRITE_RECEIVERS.clear();
	}

	static boolean isStaticField(String name) {
		return STATIC_FIELDS.contains(name);
	}

	static String writeReceiver(String instanceName) {
		return WRITE_RECEIVERS.get(instanceName);
	}

}
