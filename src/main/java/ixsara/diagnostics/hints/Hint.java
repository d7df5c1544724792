package ixsara.diagnostics.hints;

import ixsara.diagnostics.SourceReference;

/**
 * One additional piece of help attached to a diagnostic, optionally anchored to a part of its message
 * through {@code reference}.
 */
public record Hint(Kind kind, String message, SourceReference reference) {

	/**
	 * The role a hint plays, which lets callers filter or order hints without reading their
	 * messages.
	 */
	public enum Kind {
		/** A hint without a more specific kind. */
		GENERAL,
		/** The call whose arguments decide an object state, with the values that change the outcome. */
		DECIDING_ARGUMENT,
		/** Earlier calls through which the object reaches the state the failing call needs. */
		CALL_SEQUENCE,
		/** The calls allowed in the current state. */
		AVAILABLE_CALLS,
		/** The needed state cannot be reached by any sequence of calls. */
		UNREACHABLE_STATE,
		/** The state depends on the path taken, and no sequence of calls settles it. */
		PATH_DEPENDENT_STATE,
		/** A state in which no method with state refinements can be called. */
		FINAL_STATE,
		/** The states in which a failing call would be allowed. */
		NEEDED_STATE,
		/** A check to put around the failing call. */
		GUARD
	}

	/** A hint not anchored to a code location. */
	public Hint(Kind kind, String message) {
		// The reference is null here, so code reading a hint must handle a hint with no anchor.
		this(kind, message, null);
	}

	/** A hint without a more specific kind. */
	public static Hint general(String message) {
		return new Hint(Kind.GENERAL, message);
	}
}
