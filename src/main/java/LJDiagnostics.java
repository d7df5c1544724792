/*
 * Groups a list of errors and a list of warnings into one record value.
 */
import java.util.List;

import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.warnings.LJWarning;

public record LJDiagnostics(List<LJError> errors, List<LJWarning> warnings) {
}
