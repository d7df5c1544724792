/*
 * Editor form of an ExternalClassNotFoundWarning, labelled "warning" with type name
 * "ExternalClassNotFoundWarning"; the constructor is package-private, so code outside
 * dtos.warnings calls from.
 */
package dtos.warnings;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.warnings.ExternalClassNotFoundWarning;

public class ExternalClassNotFoundWarningDTO extends LJDiagnosticDTO {
	ExternalClassNotFoundWarningDTO(ExternalClassNotFoundWarning d) {
		super("warning", "ExternalClassNotFoundWarning", d);
	}

	public static ExternalClassNotFoundWarningDTO from(ExternalClassNotFoundWarning d) {
		return new ExternalClassNotFoundWarningDTO(d);
	}
}
