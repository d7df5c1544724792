/*
 * A warning passing only message and position; its class alone tells it apart.
 */
package ixsara.diagnostics.warnings;

import spoon.reflect.cu.SourcePosition;

public class ExternalClassNotFoundWarning extends LJWarning {
	public ExternalClassNotFoundWarning(String message, SourcePosition position) {
		super(message, position);
	}
}
