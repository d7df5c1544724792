/*
 * Editor form of an LJError, labelled "error" with type name "LJError"; built through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.LJError;

public class LJErrorDTO extends LJDiagnosticDTO {
	LJErrorDTO(LJError d) {
		super("error", "LJError", d);
	}

	public static LJErrorDTO from(LJError d) {
		return new LJErrorDTO(d);
	}
}
