package dtos.context;

import java.util.List;

import dtos.diagnostics.SourcePositionDTO;
import ixsara.processor.context.RefinedFunction;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;

/** A method of the checked code with its refinements; library methods (no place in the code) are not shown. */
public record MethodDTO(String name, String className, List<Parameter> parameters, String returnRefinement,
		List<StateRefinement> stateRefinements, SourcePositionDTO position) {

	/**
	 * type is null when the argument has no type.
	 */
	public record Parameter(String name, String type, String refinement) {
	}

	/** {@code to} is null when the call leaves the state unchanged. */
	public record StateRefinement(String from, String to) {
	}

	/**
	 * Returns null for a method with no placement, so callers must drop nulls.
	 */
	public static MethodDTO from(RefinedFunction f) {
		if (f.getPlacementInCode() == null)
			return null;
		return new MethodDTO(f.getName(), f.getTargetClass(),
				f.getArguments().stream().map(a -> new Parameter(a.getName(),
						ContextHistoryDTO.stringifyType(a.getType()), format(a.getMainRefinement()))).toList(),
				format(f.getRefReturn()),
				f.getAllStates().stream()
						.map(s -> new StateRefinement(format(s.getFrom()), s.hasTo() ? format(s.getTo()) : null)).toList(),
				SourcePositionDTO.from(f.getPlacementInCode().getPosition()));
	}

	/**
	 * A missing predicate stays null rather than becoming text.
	 */
	private static String format(Predicate p) {
		return p == null ? null : ExpressionFormatter.format(p);
	}
}
