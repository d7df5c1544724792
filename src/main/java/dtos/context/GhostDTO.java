package dtos.context;

import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;

/** A ghost state, with its state set (null when it belongs to none) and its defining refinement. */
public record GhostDTO(String name, String set, String refinement) {

	public static GhostDTO from(GhostState ghost) {
		// Both set and refinement stay null, not empty strings, when absent.
		GhostFunction set = ghost.getParent();
		return new GhostDTO(ghost.getName(), set == null ? null : set.getName(),
				ghost.getRefinement() == null ? null : ExpressionFormatter.format(ghost.getRefinement()));
	}
}
