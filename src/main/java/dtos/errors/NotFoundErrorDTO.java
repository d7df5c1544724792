/*
 * Editor form of a NotFoundError, labelled "error" with type name "NotFoundError"; other packages
 * build it through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.NotFoundError;

public class NotFoundErrorDTO extends LJDiagnosticDTO {
	NotFoundErrorDTO(NotFoundError d) {
		super("error", "NotFoundError", d);
	}

	public static NotFoundErrorDTO from(NotFoundError d) {
		return new NotFoundErrorDTO(d);
	}
}
