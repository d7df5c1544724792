/*
 * A failed state refinement titled "State Refinement Error"; every other argument goes unchanged
 * to RefinementMismatch, so it carries the same fields as RefinementError, and its category may
 * later be replaced through setCategory.
 */
package ixsara.diagnostics.errors;

import java.util.Optional;

import ixsara.diagnostics.TranslationTable;
import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.opt.VCSimplificationResult;
import spoon.reflect.cu.SourcePosition;

public class StateRefinementError extends RefinementMismatch {
	public StateRefinementError(String message, SourcePosition position, Predicate expected, VCSimplificationResult found,
			TranslationTable table, DisplayNames names, Optional<ErrorCategory> category) {
		super("State Refinement Error", message, position, expected, found, table, names, category);
	}
}
