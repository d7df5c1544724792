/*
 * An error titled "Illegal Constructor Transition Error"; message and position pass through to
 * LJError unchanged.
 */
package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

public class IllegalConstructorTransitionError extends LJError {
	public IllegalConstructorTransitionError(String message, SourcePosition position) {
		super("Illegal Constructor Transition Error", message, position);
	}
}
