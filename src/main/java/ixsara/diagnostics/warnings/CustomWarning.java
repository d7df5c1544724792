/*
 * A warning that hands its message and position straight to LJWarning.
 */
package ixsara.diagnostics.warnings;

import spoon.reflect.cu.SourcePosition;

public class CustomWarning extends LJWarning {
	public CustomWarning(String message, SourcePosition position) {
		super(message, position);
	}
}
