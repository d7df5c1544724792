package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

/** An error with only a message, for checks that have no dedicated kind. */
public class CustomError extends LJError {
	public CustomError(String message) {
		// Without a position; the checker may place it later through at().
		this(message, null);
	}

	public CustomError(String message, SourcePosition position) {
		super("Error", message, position);
	}
}
