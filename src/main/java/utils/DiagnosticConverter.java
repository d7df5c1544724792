/*
 * Maps a checker diagnostic to the DTO class for its runtime type. It tests the concrete error
 * types first, then the concrete warning types, then the LJError and LJWarning bases, and finally
 * falls back to a generic diagnostic DTO. The first test that matches decides the result, so the
 * order of the checks carries meaning and must be kept when types are added.
 */
package utils;

import dtos.diagnostics.LJDiagnosticDTO;
import dtos.errors.ArgumentMismatchErrorDTO;
import dtos.errors.CustomErrorDTO;
import dtos.errors.IllegalConstructorTransitionErrorDTO;
import dtos.errors.InvalidRefinementErrorDTO;
import dtos.errors.LJErrorDTO;
import dtos.errors.NotFoundErrorDTO;
import dtos.errors.RefinementErrorDTO;
import dtos.errors.StateConflictErrorDTO;
import dtos.errors.StateRefinementErrorDTO;
import dtos.errors.SyntaxErrorDTO;
import dtos.warnings.CustomWarningDTO;
import dtos.warnings.ExternalClassNotFoundWarningDTO;
import dtos.warnings.ExternalMethodNotFoundWarningDTO;
import dtos.warnings.LJWarningDTO;
import dtos.warnings.UnsatisfiableRefinementWarningDTO;

import ixsara.diagnostics.LJDiagnostic;
import ixsara.diagnostics.errors.ArgumentMismatchError;
import ixsara.diagnostics.errors.CustomError;
import ixsara.diagnostics.errors.IllegalConstructorTransitionError;
import ixsara.diagnostics.errors.InvalidRefinementError;
import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.errors.NotFoundError;
import ixsara.diagnostics.errors.RefinementError;
import ixsara.diagnostics.errors.StateConflictError;
import ixsara.diagnostics.errors.StateRefinementError;
import ixsara.diagnostics.errors.SyntaxError;
import ixsara.diagnostics.warnings.CustomWarning;
import ixsara.diagnostics.warnings.ExternalClassNotFoundWarning;
import ixsara.diagnostics.warnings.ExternalMethodNotFoundWarning;
import ixsara.diagnostics.warnings.LJWarning;
import ixsara.diagnostics.warnings.UnsatisfiableRefinementWarning;

public class DiagnosticConverter {
    /**
     * Returns Object so that each branch can hand back its own DTO class. The caller receives a
     * value whose class depends on which branch matched.
     */
    public static Object convertToDTO(LJDiagnostic diagnostic) {
	// Specific error types are tested before the LJError check below, so a listed subtype gets its
	// dedicated DTO rather than the generic one. A new error type needing its own DTO must be
	// tested above that check.
	if (diagnostic instanceof RefinementError refinementError)
	    return RefinementErrorDTO.from(refinementError);
	if (diagnostic instanceof StateRefinementError stateRefinementError)
	    return StateRefinementErrorDTO.from(stateRefinementError);
	if (diagnostic instanceof SyntaxError syntaxError)
	    return SyntaxErrorDTO.from(syntaxError);
	if (diagnostic instanceof CustomError customError)
	    return CustomErrorDTO.from(customError);
	if (diagnostic instanceof InvalidRefinementError invalidRefinementError)
	    return InvalidRefinementErrorDTO.from(invalidRefinementError);
	if (diagnostic instanceof StateConflictError stateConflictError)
	    return StateConflictErrorDTO.from(stateConflictError);
	if (diagnostic instanceof NotFoundError notFoundError)
	    return NotFoundErrorDTO.from(notFoundError);
	if (diagnostic instanceof IllegalConstructorTransitionError illegalConstructorTransitionError)
	    return IllegalConstructorTransitionErrorDTO.from(illegalConstructorTransitionError);
	if (diagnostic instanceof ArgumentMismatchError argumentMismatchError)
	    return ArgumentMismatchErrorDTO.from(argumentMismatchError);

	// Warning types follow the same rule: each one must be tested before the LJWarning check to
	// get its dedicated DTO.
	if (diagnostic instanceof ExternalClassNotFoundWarning externalClassNotFoundWarning)
	    return ExternalClassNotFoundWarningDTO.from(externalClassNotFoundWarning);
	if (diagnostic instanceof ExternalMethodNotFoundWarning externalMethodNotFoundWarning)
	    return ExternalMethodNotFoundWarningDTO.from(externalMethodNotFoundWarning);
	if (diagnostic instanceof UnsatisfiableRefinementWarning unsatisfiableRefinementWarning)
	    return UnsatisfiableRefinementWarningDTO.from(unsatisfiableRefinementWarning);
	if (diagnostic instanceof CustomWarning customWarning)
	    return CustomWarningDTO.from(customWarning);

	// Reached only by diagnostics that match none of the named types above. An LJError goes to
	// LJErrorDTO, an LJWarning to LJWarningDTO.
	if (diagnostic instanceof LJError ljError)
	    return LJErrorDTO.from(ljError);
	if (diagnostic instanceof LJWarning ljWarning)
	    return LJWarningDTO.from(ljWarning);

	// Anything else falls through to the generic diagnostic DTO. This includes a null argument,
	// since every instanceof test is false for null.
	return LJDiagnosticDTO.from(diagnostic);
    }
}
