/*
 * Flattens a refined variable into strings and source positions, either in raw form or with a
 * ContextDisplay's names and simplified refinement. A variable with no placement in code yields
 * null instead of a DTO.
 */
package dtos.context;

import dtos.diagnostics.SourcePositionDTO;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import ixsara.processor.context.PlacementInCode;
import ixsara.processor.context.RefinedVariable;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.rj_language.ast.formatter.VariableFormatter;

public record VariableDTO(
		String name,
		String displayName,
		String internalName,
		String type,
		String refinement,
		String mainRefinement,
		SourcePositionDTO position,
		SourcePositionDTO annotationPosition) {

	/** Raw names and forms. */
	public static VariableDTO from(RefinedVariable refinedVariable) {
		return from(refinedVariable, VariableFormatter::format, ExpressionFormatter::format);
	}

	/** Display names applied, as specified by {@link ContextDisplay}. */
	public static VariableDTO from(RefinedVariable refinedVariable, ContextDisplay display) {
		return from(refinedVariable, display::name, display::format);
	}

	/**
	 * Only displayName and refinement depend on the chosen form: name always goes through
	 * VariableFormatter, internalName is the unformatted name, and mainRefinement is always
	 * printed raw.
	 */
	private static VariableDTO from(RefinedVariable refinedVariable, UnaryOperator<String> displayName,
			Function<Predicate, String> format) {
		PlacementInCode placement = refinedVariable.getPlacementInCode();
		// Callers of either public overload therefore receive null for such variables.
		if (placement == null) {
			return null;
		}
		return new VariableDTO(
				VariableFormatter.format(refinedVariable.getName()),
				displayName.apply(refinedVariable.getName()),
				refinedVariable.getName(),
				ContextHistoryDTO.stringifyType(refinedVariable.getType()),
				format.apply(refinedVariable.getRefinement()),
				ExpressionFormatter.format(refinedVariable.getMainRefinement()),
				SourcePositionDTO.from(placement.getPosition()),
				SourcePositionDTO.from(placement.getAnnotationPosition()));
	}

}
