/*
 * An error titled "Not Found Error", with the caller's message and position.
 */
package ixsara.diagnostics.errors;

import spoon.reflect.cu.SourcePosition;

public class NotFoundError extends LJError {
	public NotFoundError(String message, SourcePosition position) {
		super("Not Found Error", message, position);
	}
}
