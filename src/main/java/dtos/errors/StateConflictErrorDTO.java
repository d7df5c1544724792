/*
 * Editor form of a StateConflictError, labelled "error" with type name "StateConflictError"; other
 * packages build it through from.
 */
package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import ixsara.diagnostics.errors.StateConflictError;

public class StateConflictErrorDTO extends LJDiagnosticDTO {
	StateConflictErrorDTO(StateConflictError d) {
		super("error", "StateConflictError", d);
	}

	public static StateConflictErrorDTO from(StateConflictError d) {
		return new StateConflictErrorDTO(d);
	}
}
