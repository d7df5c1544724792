package ixsara.processor.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one run met, kept for the editor's context view after the run's scopes are gone.
 */
public class ContextHistory {

	/**
	 * Insertion-ordered sets: the view lists values in the order met, and a value added twice
	 * appears once.
	 */
	private final Set<RefinedVariable> localVars = new LinkedHashSet<>();
	private final Set<RefinedVariable> globalVars = new LinkedHashSet<>();
	private final List<GhostState> ghosts = new ArrayList<>();
	private final List<Alias> aliases = new ArrayList<>();
	private final List<RefinedFunction> methods = new ArrayList<>();
	private final Map<String, Set<String>> fileScopes = new LinkedHashMap<>();
	/**
	 * Keyed by name, not by value object.
	 */
	private final Map<String, Integer> lines = new HashMap<>();

	/**
	 * Package-private: only Context records here.
	 */
	void add(RefinedVariable variable, boolean global) {
		(global ? globalVars : localVars).add(variable);
		if (variable.getPlacementInCode() != null)
			lines.putIfAbsent(variable.getName(), variable.getPlacementInCode().getPosition().getLine());
	}

	public Set<RefinedVariable> getLocalVars() {
		return localVars;
	}

	public Set<RefinedVariable> getGlobalVars() {
		return globalVars;
	}

	public List<GhostState> getGhosts() {
		return ghosts;
	}

	public List<Alias> getAliases() {
		return aliases;
	}

	public List<RefinedFunction> getMethods() {
		return methods;
	}

	public Map<String, Set<String>> getFileScopes() {
		return fileScopes;
	}

	/** The line where a variable got its value, null when it has no place in the code. */
	public Integer lineOf(String variable) {
		return lines.get(variable);
	}
}
