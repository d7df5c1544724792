/*
 * Turns a CustomError into its editor form, labelled "error" with type name "CustomError"; build
 * it through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.CustomError;

public class CustomErrorDTO extends LJDiagnosticDTO {
	CustomErrorDTO(CustomError d) {
		super("error", "CustomError", d);
	}

	public static CustomErrorDTO from(CustomError d) {
		return new CustomErrorDTO(d);
	}
}
