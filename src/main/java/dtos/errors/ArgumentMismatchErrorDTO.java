/*
 * Turns an ArgumentMismatchError into its editor form, labelled "error" with type name
 * "ArgumentMismatchError"; other packages build it through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.ArgumentMismatchError;

public class ArgumentMismatchErrorDTO extends LJDiagnosticDTO {
	ArgumentMismatchErrorDTO(ArgumentMismatchError d) {
		super("error", "ArgumentMismatchError", d);
	}

	public static ArgumentMismatchErrorDTO from(ArgumentMismatchError d) {
		return new ArgumentMismatchErrorDTO(d);
	}
}
