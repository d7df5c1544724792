/*
 * An error titled "Argument Mismatch Error", carrying the caller's message and position unchanged.
 */
package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

public class ArgumentMismatchError extends LJError {
	public ArgumentMismatchError(String message, SourcePosition position) {
		super("Argument Mismatch Error", message, position);
	}
}
