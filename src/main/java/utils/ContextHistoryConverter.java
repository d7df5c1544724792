/*
 * Turns a context history into a DTO. Ordinary variables become lists, and generated variables
 * become a map of code placements keyed by display name. Ghost states are sorted into a fixed
 * order, and aliases, methods and file scopes are copied across. One ContextDisplay is built from
 * the history and shared by both variable steps, so names render the same way in each.
 */
package utils;

import dtos.context.AliasDTO;
import dtos.context.ContextDisplay;
import dtos.context.ContextHistoryDTO;
import dtos.context.GhostDTO;
import dtos.context.MethodDTO;
import dtos.context.VariableDTO;
import dtos.diagnostics.PlacementInCodeDTO;
import dtos.diagnostics.SourcePositionDTO;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ixsara.processor.context.ContextHistory;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.processor.context.RefinedVariable;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.utils.GeneratedNames;

public class ContextHistoryConverter {
    /**
     * States are grouped by their parent's prefix-dot-name key, then ordered by the integer
     * literal in their refinement, then by name. For example, within one set, states with literals
     * 2 and 0 come out as 0 then 2, and a state with no literal (index -1) comes before both.
     */
    private static final Comparator<GhostState> GHOST_ORDER = Comparator
	    .comparing(ContextHistoryConverter::setOf)
	    .thenComparingInt(ContextHistoryConverter::stateIndex)
	    .thenComparing(GhostFunction::getName);

    public static ContextHistoryDTO convertToDTO(ContextHistory contextHistory) {
	ContextDisplay display = ContextDisplay.of(contextHistory);
	// Methods whose DTO conversion returns null are dropped. Ghosts are sorted, while the other
	// lists keep the source iteration order.
	return new ContextHistoryDTO(
		convertVariables(contextHistory.getLocalVars(), display),
		convertVariables(contextHistory.getGlobalVars(), display),
		contextHistory.getGhosts().stream().sorted(GHOST_ORDER).map(GhostDTO::from).collect(Collectors.toList()),
		contextHistory.getAliases().stream().map(AliasDTO::from).collect(Collectors.toList()),
		contextHistory.getMethods().stream().map(MethodDTO::from).filter(f -> f != null).collect(Collectors.toList()),
		parseFileScopes(contextHistory.getFileScopes()),
		convertGeneratedPlaces(contextHistory, display));
    }

    private static String setOf(GhostState ghost) {
	GhostFunction set = ghost.getParent();
	return set == null ? "" : set.getPrefix() + "." + set.getName();
    }

    // Integer literal on the right of the state's refinement, or -1 when there is none
    private static int stateIndex(GhostState ghost) {
	Expression refinement = ghost.getRefinement() == null
		? null
		: ghost.getRefinement().getExpression();
	// An index comes only from a binary expression whose right operand is an int literal. A
	// literal on the left, or a refinement that is not binary, gives -1.
	if (refinement instanceof BinaryExpression b
		&& b.getSecondOperand() instanceof LiteralInt index)
	    return index.getValue();
	return -1;
    }

    /**
     * Generated names are left out here and appear only through convertGeneratedPlaces. Null
     * results from VariableDTO.from are discarded.
     */
    private static List<VariableDTO> convertVariables(Set<RefinedVariable> variables, ContextDisplay display) {
	return variables.stream()
		.filter(v -> !GeneratedNames.isGenerated(v.getName()))
		.map(v -> VariableDTO.from(v, display))
		.filter(v -> v != null)
		.collect(Collectors.toList());
    }

    private static Map<String, PlacementInCodeDTO> convertGeneratedPlaces(ContextHistory history, ContextDisplay display) {
	Map<String, PlacementInCodeDTO> places = new HashMap<>();
	// Only generated variables that have a placement are kept. Locals are streamed before globals,
	// so when two variables share a display name, the later put wins.
	Stream.concat(history.getLocalVars().stream(), history.getGlobalVars().stream())
		.filter(v -> GeneratedNames.isGenerated(v.getName()) && v.getPlacementInCode() != null)
		.forEach(v -> places.put(display.name(v.getName()),
			PlacementInCodeDTO.from(v.getPlacementInCode())));
	return places;
    }

    private static Map<String, List<SourcePositionDTO>> parseFileScopes(Map<String, Set<String>> fileScopes) {
	// Each key maps to source positions parsed from its strings, in the set's iteration order. The
	// result is a mutable HashMap.
	return fileScopes.entrySet().stream().collect(Collectors.toMap(
		Map.Entry::getKey,
		entry -> entry.getValue().stream().map(SourcePositionDTO::from).collect(Collectors.toList()),
		(left, right) -> left,
		HashMap::new));
    }
}
