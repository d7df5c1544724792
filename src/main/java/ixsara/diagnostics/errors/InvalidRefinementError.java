/*
 * An error titled "Invalid Refinement Error"; message and position pass straight to LJError.
 */
package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

public class InvalidRefinementError extends LJError {
	public InvalidRefinementError(String message, SourcePosition position) {
		super("Invalid Refinement Error", message, position);
	}
}
