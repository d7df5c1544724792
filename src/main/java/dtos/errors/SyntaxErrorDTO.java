/*
 * Editor form of a SyntaxError, labelled "error" with type name "SyntaxError"; other packages
 * build it through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.SyntaxError;

public class SyntaxErrorDTO extends LJDiagnosticDTO {
	SyntaxErrorDTO(SyntaxError d) {
		super("error", "SyntaxError", d);
	}

	public static SyntaxErrorDTO from(SyntaxError d) {
		return new SyntaxErrorDTO(d);
	}
}
