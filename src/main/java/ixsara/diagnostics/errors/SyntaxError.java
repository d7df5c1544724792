/*
 * An error titled "Syntax Error", with the caller's message and position.
 */
package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

public class SyntaxError extends LJError {
	public SyntaxError(String message, SourcePosition position) {
		super("Syntax Error", message, position);
	}
}
