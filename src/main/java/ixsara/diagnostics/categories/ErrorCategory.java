package ixsara.diagnostics.categories;

/** Why a state refinement failed, which decides the hints shown. */
public enum ErrorCategory {
	/**
	 * Names reach the editor through Enum.name, so renaming a constant changes what is sent.
	 */
	UNKNOWN, OUT_OF_ORDER, PATH_DEPENDENT_STATE
}
