package ixsara.diagnostics.errors;

import java.util.Optional;

import ixsara.diagnostics.TranslationTable;
import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.opt.VCSimplificationResult;
import spoon.reflect.cu.SourcePosition;

/**
 * What value and state refinement failures share: the expected refinement and the facts found. A common base
 * rather than one extending the other, so each keeps its own DTO in DiagnosticConverter's instanceof chain.
 */
public abstract class RefinementMismatch extends LJError {
	private final Predicate expected;
	private final VCSimplificationResult found;
	private final TranslationTable translationTable;
	private final DisplayNames displayNames;
	/**
	 * Not final, because setCategory replaces it after construction.
	 */
	private Optional<ErrorCategory> category;

	protected RefinementMismatch(String title, String message, SourcePosition position, Predicate expected,
			VCSimplificationResult found, TranslationTable table, DisplayNames names, Optional<ErrorCategory> category) {
		super(title, message, position);
		this.expected = expected;
		this.found = found;
		this.translationTable = table;
		// These must be the names used in found and the table, since the DTO renders both with
		// them.
		this.displayNames = names;
		this.category = category;
	}

	public Predicate getExpected() {
		return expected;
	}

	public VCSimplificationResult getFound() {
		return found;
	}

	public TranslationTable getTranslationTable() {
		return translationTable;
	}

	public DisplayNames getDisplayNames() {
		return displayNames;
	}

	public Optional<ErrorCategory> getCategory() {
		return category;
	}

	/** The category is known only after the error is built, once the state machine has been asked. */
	public void setCategory(Optional<ErrorCategory> category) {
		// Pass Optional.empty(), never null, because the DTO maps over this value.
		this.category = category;
	}
}
