/*
 * Editor form of a CustomWarning, labelled "warning" rather than "error", with type name
 * "CustomWarning"; built through from.
 */
package dtos.warnings;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.warnings.CustomWarning;

public class CustomWarningDTO extends LJDiagnosticDTO {
	CustomWarningDTO(CustomWarning d) {
		super("warning", "CustomWarning", d);
	}

	public static CustomWarningDTO from(CustomWarning d) {
		return new CustomWarningDTO(d);
	}
}
