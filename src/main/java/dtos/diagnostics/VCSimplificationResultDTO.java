/*
 * Converts a simplification result and its chain of origins into nested records, each holding its
 * implication DTO and simplification text.
 */
package dtos.diagnostics;

import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.opt.VCSimplificationResult;

public record VCSimplificationResultDTO(VCImplicationDTO implication, VCSimplificationResultDTO origin, String simplification) {
	public static VCSimplificationResultDTO from(VCSimplificationResult result, DisplayNames names) {
		// A null result ends the recursion through getOrigin.
		if (result == null) return null;
		return new VCSimplificationResultDTO(VCImplicationDTO.from(result.getImplication(), names), from(result.getOrigin(), names), result.getSimplification());
	}
}
