package ixsara.diagnostics;

/** Standard output belongs to the LSP channel, so internal logs go to standard error. */
public final class DebugLog {
	private DebugLog() {
	}

	public static void warn(String message) {
		// The prefix sets these lines apart from Spoon's and Z3's output on stderr.
		System.err.println("[ixsara] " + message);
	}
}
