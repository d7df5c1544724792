/*
 * An error titled "State Conflict Error", with the caller's message and position.
 */
package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

public class StateConflictError extends LJError {
	public StateConflictError(String message, SourcePosition position) {
		super("State Conflict Error", message, position);
	}
}
