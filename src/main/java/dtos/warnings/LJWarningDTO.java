/*
 * Editor form of an LJWarning, labelled "warning" with type name "LJWarning"; other packages build
 * it through from.
 */
package dtos.warnings;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.warnings.LJWarning;

public class LJWarningDTO extends LJDiagnosticDTO {
	LJWarningDTO(LJWarning d) {
		super("warning", "LJWarning", d);
	}

	public static LJWarningDTO from(LJWarning d) {
		return new LJWarningDTO(d);
	}
}
