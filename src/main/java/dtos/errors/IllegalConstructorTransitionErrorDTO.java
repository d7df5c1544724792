/*
 * Turns an IllegalConstructorTransitionError into its editor form, labelled "error" with type name
 * "IllegalConstructorTransitionError"; the constructor is package-private, so code outside
 * dtos.errors goes through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.IllegalConstructorTransitionError;

public class IllegalConstructorTransitionErrorDTO extends LJDiagnosticDTO {
	IllegalConstructorTransitionErrorDTO(IllegalConstructorTransitionError d) {
		super("error", "IllegalConstructorTransitionError", d);
	}

	public static IllegalConstructorTransitionErrorDTO from(IllegalConstructorTransitionError d) {
		return new IllegalConstructorTransitionErrorDTO(d);
	}
}
