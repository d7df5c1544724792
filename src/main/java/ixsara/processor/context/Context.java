package ixsara.processor.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import ixsara.rj_language.Predicate;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.reference.CtTypeReference;

/**
 * What the verifier knows at a point of the code: variables and their instances in nested scopes,
 * fields, functions, ghosts, states and aliases. One per run.
 */
public class Context {

	/**
	 * Innermost scope at the head, since push adds there; streaming the deque therefore meets the
	 * nearest declaration first, and peekLast is the method's outermost scope.
	 */
	private final Deque<Map<String, RefinedVariable>> scopes = new ArrayDeque<>();
	private final Map<String, RefinedVariable> globals = new LinkedHashMap<>();
	/** The current instance of each variable on the path being checked. */
	private Map<String, VariableInstance> current = new HashMap<>();
	private final List<RefinedFunction> functions = new ArrayList<>();
	private final List<GhostFunction> ghosts = new ArrayList<>();
	private final List<GhostState> ghostStates = new ArrayList<>();
	private final List<Alias> aliases = new ArrayList<>();
	private final ContextHistory history;
	/**
	 * Starts at 0, so the first number handed out is 1.
	 */
	private int counter;
	private boolean recording = true;

	public Context(ContextHistory history) {
		this.history = history;
	}

	public ContextHistory getHistory() {
		return history;
	}

	/** A fresh number for instance and generated names. */
	public int nextCounter() {
		// Instances and generated names share this counter, so no two names made in one run carry
		// the same number.
		return ++counter;
	}

	public void enterContext() {
		scopes.push(new LinkedHashMap<>());
	}

	public void exitContext() {
		scopes.pop();
	}

	/** Adds a variable to the innermost scope; a new declaration hides the instances of an old one. */
	public Variable addVarToContext(String name, CtTypeReference<?> type, Predicate refinement, CtElement placement) {
		Variable variable = new Variable(name, type, refinement);
		place(variable, placement);
		// Needs an open scope: peek on an empty deque returns null and put then fails.
		scopes.peek().put(name, variable);
		// With no current instance left, a read of the name falls back to the variable itself
		// rather than an instance of the hidden one.
		current.remove(name);
		if (recording)
			history.add(variable, false);
		return variable;
	}

	public Variable addGlobalVariableToContext(String name, CtTypeReference<?> type, Predicate refinement,
			CtElement placement) {
		Variable variable = new Variable(name, type, refinement);
		place(variable, placement);
		globals.put(name, variable);
		if (recording)
			history.add(variable, true);
		return variable;
	}

	/**
	 * An instance lives as long as its variable; a generated value lives as long as the method, since
	 * later instances may be defined through it whatever the path.
	 */
	public VariableInstance addInstanceToContext(VariableInstance instance, CtElement placement) {
		place(instance, placement);
		Variable parent = instance.getParent();
		// A generated value goes to the method's scope. A field's instance goes to the globals.
		// Any other instance goes to the scope holding this very parent, compared by identity so a
		// same-named outer variable is not picked.
		Map<String, RefinedVariable> scope = parent == null ? methodScope()
				: globals.containsKey(parent.getName()) ? globals
						: scopes.stream().filter(s -> s.get(parent.getName()) == parent).findFirst()
								.orElse(scopes.peek());
		scope.put(instance.getName(), instance);
		// Only variables have a current instance; generated values are reached by their own name.
		if (parent != null)
			current.put(parent.getName(), instance);
		if (recording)
			history.add(instance, scope == globals);
		return instance;
	}

	private Map<String, RefinedVariable> methodScope() {
		// With no scope open the globals stand in as the method scope.
		return scopes.isEmpty() ? globals : scopes.peekLast();
	}

	private static void place(RefinedVariable variable, CtElement placement) {
		// An element with no valid position leaves the variable without a placement, so the
		// history records no line for it.
		if (placement != null && placement.getPosition().isValidPosition())
			variable.setPlacementInCode(PlacementInCode.of(placement));
	}

	/** A variable, instance or field by its (internal) name; null when unknown. */
	public RefinedVariable getVariableByName(String name) {
		// Globals come last, so a local or parameter hides a field of the same name.
		return Stream.concat(scopes.stream(), Stream.of(globals)).map(s -> s.get(name))
				.filter(v -> v != null).findFirst().orElse(null);
	}

	public Variable getVariableFromInstance(VariableInstance instance) {
		return instance.getParent();
	}

	public Optional<VariableInstance> getLastVariableInstance(String name) {
		return Optional.ofNullable(current.get(name));
	}

	/** The current instances, saved before a branch and restored for the next one. */
	public Map<String, VariableInstance> saveInstances() {
		return new HashMap<>(current);
	}

	public void restoreInstances(Map<String, VariableInstance> saved) {
		// Copied so a caller's map is never written to; restoreInstances(Map.of()) would otherwise
		// make every later put fail on the immutable map.
		current = new HashMap<>(saved);
	}

	/**
	 * Everything known in scope, as one conjunction; a fact about a value whose scope has ended
	 * (an instance defined through a loop's counter) is left out.
	 */
	public Predicate facts() {
		// A refinement is kept only if every name it mentions still resolves. With nothing known,
		// the result is the reduce's starting predicate.
		return Stream.concat(Stream.of(globals), scopes.stream()).flatMap(s -> s.values().stream())
				.map(Refined::getRefinement).filter(p -> p.getVariableNames().stream().allMatch(n -> getVariableByName(n) != null))
				.reduce(new Predicate(), Predicate::createConjunction);
	}

	/** Solver-only values, such as those of the state machines' queries, are not part of the run's history. */
	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void addFunctionToContext(RefinedFunction function) {
		functions.add(function);
	}

	public List<RefinedFunction> getCtxFunctions() {
		return functions;
	}

	public void addGhostFunction(GhostFunction ghost) {
		ghosts.add(ghost);
	}

	public List<GhostFunction> getGhosts() {
		return ghosts;
	}

	public void addGhostState(GhostState state) {
		ghostStates.add(state);
	}

	public List<GhostState> getGhostStates() {
		return ghostStates;
	}

	public void addAlias(Alias alias) {
		aliases.add(alias);
	}

	public List<Alias> getAliases() {
		return aliases;
	}
}
