/*
 * A warning passing only message and position on; its class alone tells it apart.
 */
package ixsara.diagnostics.warnings;

import spoon.reflect.cu.SourcePosition;

public class UnsatisfiableRefinementWarning extends LJWarning {
	public UnsatisfiableRefinementWarning(String message, SourcePosition position) {
		super(message, position);
	}
}
