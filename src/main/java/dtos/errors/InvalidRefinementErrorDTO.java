/*
 * Turns an InvalidRefinementError into its editor form, labelled "error" with type name
 * "InvalidRefinementError"; outside dtos.errors it is built through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.InvalidRefinementError;

public class InvalidRefinementErrorDTO extends LJDiagnosticDTO {
	InvalidRefinementErrorDTO(InvalidRefinementError d) {
		super("error", "InvalidRefinementError", d);
	}

	public static InvalidRefinementErrorDTO from(InvalidRefinementError d) {
		return new InvalidRefinementErrorDTO(d);
	}
}
