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

	protected RefinementErrorDTO(String type, RefinementMismatch e) {
		super("error", type, e);
		expected = RefinementDTO.from(e.getExpected());
		found = VCSimplificationResultDTO.from(e.getFound(), e.getDisplayNames());
		translationTable = TranslationTableDTO.from(e.getTranslationTable(), e.getDisplayNames());
	}

	public static RefinementErrorDTO from(RefinementError e) {
		return new RefinementErrorDTO("RefinementError", e);
	}
}
