/*
 * Converts one instance of each diagnostic class and checks the exact DTO class it maps to.
 * Classes are compared with equals, so a subclass's DTO cannot pass for its parent's.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import dtos.diagnostics.LJDiagnosticDTO;
import dtos.errors.*;
import dtos.warnings.*;
import ixsara.diagnostics.LJDiagnostic;
import ixsara.diagnostics.errors.*;
import ixsara.diagnostics.warnings.*;

class DiagnosticConverterTest {

	/**
	 * Equality of classes rather than instanceof, so for example a StateRefinementError must not
	 * come back as a RefinementErrorDTO.
	 */
	private static LJDiagnosticDTO check(Class<?> expected, LJDiagnostic diagnostic) {
		LJDiagnosticDTO dto = (LJDiagnosticDTO) DiagnosticConverter.convertToDTO(diagnostic);
		assertEquals(expected, dto.getClass());
		return dto;
	}

	/** Each kind needs its own DTO: the editor tells them apart by type, and a subtype must not fall into another's. */
	@Test
	void everyKindGetsItsOwnDTO() {
		check(RefinementErrorDTO.class, new RefinementError("m", null, null, null, null, null, Optional.empty()));
		LJDiagnosticDTO state = check(StateRefinementErrorDTO.class,
				new StateRefinementError("m", null, null, null, null, null, Optional.empty()));
		// type carries the diagnostic's class name, here StateRefinementError.
		assertEquals("StateRefinementError", state.type);
		check(SyntaxErrorDTO.class, new SyntaxError("m", null));
		check(CustomErrorDTO.class, new CustomError("m"));
		check(InvalidRefinementErrorDTO.class, new InvalidRefinementError("m", null));
		check(StateConflictErrorDTO.class, new StateConflictError("m", null));
		check(NotFoundErrorDTO.class, new NotFoundError("m", null));
		check(IllegalConstructorTransitionErrorDTO.class, new IllegalConstructorTransitionError("m", null));
		check(ArgumentMismatchErrorDTO.class, new ArgumentMismatchError("m", null));
		// An anonymous subclass of the base error stands for an unlisted kind and must fall back
		// to the base DTO.
		check(LJErrorDTO.class, new LJError("Error", "m", null) {
		});
		check(ExternalClassNotFoundWarningDTO.class, new ExternalClassNotFoundWarning("m", null));
		check(ExternalMethodNotFoundWarningDTO.class, new ExternalMethodNotFoundWarning("m", null));
		check(UnsatisfiableRefinementWarningDTO.class, new UnsatisfiableRefinementWarning("m", null));
		LJDiagnosticDTO warning = check(CustomWarningDTO.class, new CustomWarning("m", null));
		// Warnings carry the category warning.
		assertEquals("warning", warning.category);
		// Likewise an unlisted warning kind falls back to the base warning DTO.
		check(LJWarningDTO.class, new LJWarning("m", null) {
		});
	}
}
