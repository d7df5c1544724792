/*
 * Editor form of an UnsatisfiableRefinementWarning, labelled "warning" with type name
 * "UnsatisfiableRefinementWarning"; the constructor is package-private, so code outside
 * dtos.warnings calls from.
 */
package dtos.warnings;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.warnings.UnsatisfiableRefinementWarning;

public class UnsatisfiableRefinementWarningDTO extends LJDiagnosticDTO {
	UnsatisfiableRefinementWarningDTO(UnsatisfiableRefinementWarning d) {
		super("warning", "UnsatisfiableRefinementWarning", d);
	}

	public static UnsatisfiableRefinementWarningDTO from(UnsatisfiableRefinementWarning d) {
		return new UnsatisfiableRefinementWarningDTO(d);
	}
}
