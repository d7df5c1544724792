/*
 * A warning passing only message and position on; its class alone tells it apart.
 */
package ixsara.diagnostics.warnings;

import spoon.reflect.cu.SourcePosition;

public class ExternalMethodNotFoundWarning extends LJWarning {
	public ExternalMethodNotFoundWarning(String message, SourcePosition position) {
		super(message, position);
	}
}
