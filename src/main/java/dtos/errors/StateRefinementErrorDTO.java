package dtos.errors;

import ixsara.diagnostics.errors.StateRefinementError;

/** Same shape as a value refinement error, told apart by its type. */
public class StateRefinementErrorDTO extends RefinementErrorDTO {
	StateRefinementErrorDTO(StateRefinementError e) {
		// Only the type string differs from a value refinement error.
		super("StateRefinementError", e);
	}

	public static StateRefinementErrorDTO from(StateRefinementError e) {
		return new StateRefinementErrorDTO(e);
	}
}
