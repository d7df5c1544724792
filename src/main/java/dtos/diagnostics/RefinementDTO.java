/*
 * Wraps a predicate's printed form in a record; a null predicate yields null instead of a DTO.
 */
package dtos.diagnostics;

import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;

public record RefinementDTO(String predicate) {

	public static RefinementDTO from(Predicate predicate) {
		if (predicate == null) {
			return null;
		}
		return new RefinementDTO(ExpressionFormatter.format(predicate));
	}

}
