package dtos.errors;

import dtos.diagnostics.LJDiagnosticDTO;
import dtos.diagnostics.RefinementDTO;
import dtos.diagnostics.TranslationTableDTO;
import dtos.diagnostics.VCSimplificationResultDTO;
import ixsara.diagnostics.errors.RefinementError;
import ixsara.diagnostics.errors.RefinementMismatch;

/** A failed refinement with what was expected, the facts found and where their variables come from. */
public class RefinementErrorDTO extends LJDiagnosticDTO {
	public final RefinementDTO expected;
	public final VCSimplificationResultDTO found;
	public final TranslationTableDTO translationTable;
	/** Why the check failed (e.g. UNKNOWN, OUT_OF_ORDER), null when the facts contradict what was expected. */
	public final String errorCategory;

	/**
	 * Protected so StateRefinementErrorDTO reuses it with its own type string.
	 */
	protected RefinementErrorDTO(String type, RefinementMismatch e) {
		super("error", type, e);
		expected = RefinementDTO.from(e.getExpected());
		// Found facts and the translation table are rendered with the error's display names, so
		// variables read as in the code.
		found = VCSimplificationResultDTO.from(e.getFound(), e.getDisplayNames());
		translationTable = TranslationTableDTO.from(e.getTranslationTable(), e.getDisplayNames());
		// An empty category becomes null, which is also the case for plain contradictions.
		errorCategory = e.getCategory().map(Enum::name).orElse(null);
	}

	public static RefinementErrorDTO from(RefinementError e) {
		return new RefinementErrorDTO("RefinementError", e);
	}
}
