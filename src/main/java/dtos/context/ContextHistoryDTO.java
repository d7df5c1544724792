package dtos.context;

import java.util.List;
import java.util.Map;

import dtos.diagnostics.PlacementInCodeDTO;
import dtos.diagnostics.SourcePositionDTO;
import spoon.reflect.reference.CtTypeReference;

/** The verification context shown by the editor: variables, ghosts, aliases, methods and scopes of a run. */
public record ContextHistoryDTO(List<VariableDTO> localVars, List<VariableDTO> globalVars, List<GhostDTO> ghosts,
		List<AliasDTO> aliases, List<MethodDTO> methods, Map<String, List<SourcePositionDTO>> fileScopes,
		Map<String, PlacementInCodeDTO> generatedPlaces) {

	/** Simple names read best in the editor, and some variables (e.g. generated ones) have no type. */
	public static String stringifyType(CtTypeReference<?> type) {
		// Null in gives null out, so every DTO field filled from this may be null.
		return type == null ? null : type.getSimpleName();
	}
}
