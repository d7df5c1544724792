/*
 * Editor form of an ExternalMethodNotFoundWarning, labelled "warning" with type name
 * "ExternalMethodNotFoundWarning"; the constructor is package-private, so code outside
 * dtos.warnings calls from.
 */
package dtos.warnings;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.warnings.ExternalMethodNotFoundWarning;

public class ExternalMethodNotFoundWarningDTO extends LJDiagnosticDTO {
	ExternalMethodNotFoundWarningDTO(ExternalMethodNotFoundWarning d) {
		super("warning", "ExternalMethodNotFoundWarning", d);
	}

	public static ExternalMethodNotFoundWarningDTO from(ExternalMethodNotFoundWarning d) {
		return new ExternalMethodNotFoundWarningDTO(d);
	}
}
