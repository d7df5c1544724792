/*
 * Builds and caches the typestate machine of a class from the context's ghost states and refined
 * functions. The machine's states are every combination of the class's state sets. Each method
 * that changes state gets its effects from a SolverEffects object, and from each state it takes
 * the first refinement that holds. Boolean parameters named in a state change, and boolean results
 * that tell a state, each add a true and a false call variant. Constructors get their start states
 * from StateSolver, and view projects the combined machine onto each state set for diagrams. Any
 * undecided query, unknown target or failed query clears the completeness flag the machine
 * carries.
 */
package ixsara.processor.state_machine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ixsara.fsm.StateMachineInitialTransition;
import ixsara.fsm.StateMachineTransition;
import ixsara.processor.context.Context;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.ObjectState;
import ixsara.processor.context.RefinedFunction;
import ixsara.processor.context.Variable;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.Var;
import ixsara.utils.Utils;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.reference.CtTypeReference;

/**
 * Builds a class's state machine once per run with the solver, so explanations and the diagram view never solve
 * the same question twice. The only creator of {@link SolverEffects}.
 */
public final class StateMachineBuilder {

	/** Parameters and the result get these names in queries, so they never meet a caller's variable of the same name. */
	private static final String PARAM = "#param_", RESULT = "#result", OBJECT = "#state_new";
	/**
	 * Keyed by class name alone, so the TypeChecker, type and element of the first build for a
	 * class are the ones kept until clear() runs.
	 */
	private static final Map<String, StateMachine> MACHINES = new ConcurrentHashMap<>();

	private final TypeChecker tc;
	private final CtTypeReference<?> type;
	private final CtElement element;
	private final StateSolver solver;
	private final List<State> states;
	private final List<List<State>> stateSets;
	/**
	 * Goes false when an entry is undecided, a target set is null, or a constructor query throws;
	 * the finished StateMachine receives it.
	 */
	private boolean complete = true;

	private StateMachineBuilder(TypeChecker tc, CtTypeReference<?> type, CtElement element, List<State> states,
			List<List<State>> stateSets) {
		this.tc = tc;
		this.type = type;
		this.element = element;
		// The solver is tied to the element's position, so solver errors from any query of this
		// builder are reported there.
		this.solver = new StateSolver(tc, element.getPosition());
		this.states = states;
		this.stateSets = stateSets;
	}

	/** Machines hold the previous run's functions, so each run starts afresh. */
	public static void clear() {
		MACHINES.clear();
	}

	/**
	 * With {@code combined}, one state per combination of the sets' states (first set varying slowest); otherwise
	 * the single-name states of each set, set after set.
	 */
	public static List<State> statesOf(Context context, String className, boolean combined) {
		List<List<State>> sets = stateSets(context, className);
		if (!combined)
			return sets.stream().flatMap(List::stream).toList();
		// Without this check the seed below would survive as one state with no names.
		if (sets.isEmpty())
			return List.of();
		// Seed of one nameless state with a true predicate; createConjunction drops the true side,
		// so sets [A, B] and [X, Y] give AX, AY, BX, BY with predicates such as A(this) &&
		// X(this).
		List<State> combos = List.of(new State(List.of(), new Predicate()));
		for (List<State> set : sets)
			combos = combos.stream().flatMap(c -> set.stream().map(s -> new State(
					Stream.concat(c.names().stream(), s.names().stream()).toList(),
					Predicate.createConjunction(c.predicate(), s.predicate())))).toList();
		return combos;
	}

	/** A constructor's {@code _} is the new object, not a result. */
	public static boolean returnsValue(RefinedFunction f) {
		// A null or void return type also counts as no value.
		return !f.isConstructor() && f.getType() != null && !"void".equals(f.getType().getQualifiedName());
	}

	public static Optional<StateMachine> build(TypeChecker tc, String className, CtTypeReference<?> type,
			CtElement element) {
		Context context = tc.getContext();
		List<State> states = statesOf(context, className, true);
		// An empty result is returned before the cache is consulted, so classes without states are
		// never cached.
		if (states.isEmpty())
			return Optional.empty();
		StateMachine cached = MACHINES.get(className);
		if (cached == null) {
			cached = new StateMachineBuilder(tc, type, element, states, stateSets(context, className)).build(className);
			MACHINES.put(className, cached);
		}
		return Optional.of(cached);
	}

	/** The diagram data: the machine projected onto each state set. */
	public static List<ixsara.fsm.StateMachine> view(TypeChecker tc, String className, CtTypeReference<?> type,
			CtElement element) {
		Optional<StateMachine> built = build(tc, className, type, element);
		if (built.isEmpty())
			return List.of();
		StateMachine machine = built.get();
		List<GhostFunction> sets = sets(tc.getContext(), className);
		List<List<State>> stateSets = stateSets(tc.getContext(), className);
		List<ixsara.fsm.StateMachine> views = new ArrayList<>();
		// The index k selects this set's name inside each combined state's name list, which keeps
		// the same order as the sets.
		for (int k = 0; k < sets.size(); k++) {
			int set = k;
			// Every state of a single set has exactly one name, built by stateSets.
			List<String> names = stateSets.get(k).stream().map(s -> s.names().get(0)).toList();
			Set<String> named = Set.copyOf(names);
			Set<StateMachineTransition> transitions = new LinkedHashSet<>();
			// A method that names no state of the set would only draw loops on every state.
			for (RefinedFunction m : machine.methods())
				if (m.getAllStates().stream().anyMatch(o -> StateMachine.mayName(o.getFrom(), named)
						|| o.hasTo() && StateMachine.mayName(o.getTo(), named)))
					machine.transitions().stream().filter(t -> t.method() == m).forEach(t -> t.to().forEach(to ->
							transitions.add(new StateMachineTransition(t.from().names().get(set), to.names().get(set),
									m.getName()))));
			// Each start state of each constructor becomes one initial arrow labelled with the
			// constructor's signature.
			Set<StateMachineInitialTransition> initial = new LinkedHashSet<>();
			machine.constructors().forEach((c, starts) -> starts.forEach(s -> initial.add(
					new StateMachineInitialTransition(s.names().get(set), label(c)))));
			String name = sets.get(k).getName();
			// A set whose name is state followed by digits gets a null label in the diagram.
			views.add(new ixsara.fsm.StateMachine(className, k, name.matches("state\\d+") ? null : name, names,
					List.copyOf(transitions), List.copyOf(initial), List.of()));
		}
		return views;
	}

	private static String label(RefinedFunction constructor) {
		// For a target class Account and arguments int and String this gives Account(int, String).
		return Utils.getSimpleName(constructor.getTargetClass()) + constructor.getArguments().stream()
				.map(v -> v.getType().getSimpleName()).collect(Collectors.joining(", ", "(", ")"));
	}

	/** The state sets are the class's ghosts that parent states, in declaration order. */
	private static List<GhostFunction> sets(Context context, String className) {
		// A ghost counts only if its prefix equals the class name and at least one ghost state has
		// it as parent.
		return context.getGhosts().stream().filter(g -> className.equals(g.getPrefix())
				&& context.getGhostStates().stream().anyMatch(s -> s.getParent() == g)).toList();
	}

	private static List<List<State>> stateSets(Context context, String className) {
		// Each state's predicate is a call of its qualified name on this, and states keep the
		// context's order.
		return sets(context, className).stream().map(set -> context.getGhostStates().stream()
				.filter(s -> s.getParent() == set)
				.map(s -> new State(List.of(s.getName()), new Predicate(
						new FunctionInvocation(s.getQualifiedName(), List.of(new Var("this"))))))
				.toList()).toList();
	}

	private StateMachine build(String className) {
		List<RefinedFunction> functions = tc.getContext().getCtxFunctions().stream()
				.filter(f -> className.equals(f.getTargetClass())).toList();
		List<RefinedFunction> methods = functions.stream()
				.filter(f -> !f.isConstructor() && !f.getAllStates().isEmpty()).toList();
		// Single state names, used to decide whether a boolean method's return refinement mentions
		// a state.
		Set<String> names = Set.copyOf(statesOf(tc.getContext(), className, false).stream()
				.map(s -> s.names().get(0)).toList());
		List<Transition> transitions = new ArrayList<>();
		List<CallVariant> variants = new ArrayList<>();
		Map<RefinedFunction, CallVariant.Effects> any = new LinkedHashMap<>();
		for (RefinedFunction m : methods) {
			// The unconditioned effects are kept in any, so a guard variant of the same method can
			// fall back on them.
			CallVariant.Effects effects = effects(m, new Predicate(), false, null);
			any.put(m, effects);
			for (State s : states)
				transition(m, effects, s).ifPresent(transitions::add);
			// Only a boolean parameter that appears in some from or to predicate yields two
			// ARGUMENTS variants, one with it equal to true and one with it equal to false.
			for (Variable p : m.getArguments())
				if (isBoolean(p.getType()) && m.getAllStates().stream().anyMatch(o -> mentions(o, p.getName())))
					for (String value : List.of("true", "false")) {
						Predicate condition = Predicate.createEquals(Predicate.createVar(p.getName()),
								Predicate.createLit(value, "boolean"));
						variants.add(new CallVariant(m, CallVariant.Kind.ARGUMENTS, condition,
								effects(m, condition, false, null)));
					}
		}
		// A boolean method is a guard when its result tells a state: through its return refinement, or
		// through a state change that reads the result.
		for (RefinedFunction m : functions)
			if (!m.isConstructor() && isBoolean(m.getType()) && (StateMachine.mayName(m.getRefReturn(), names)
					|| m.getAllStates().stream().anyMatch(o -> mentions(o, "_"))))
				for (Predicate condition : List.of(Predicate.createVar("_"), Predicate.createVar("_").negate()))
					variants.add(new CallVariant(m, CallVariant.Kind.RESULT, condition,
							m.getAllStates().isEmpty() ? SolverEffects.ofQuery(scope(m), rename(m.getRefReturn(), m),
									condition(m, condition)) : effects(m, condition, true, any.get(m))));
		Map<RefinedFunction, Set<State>> constructors = new LinkedHashMap<>();
		for (RefinedFunction c : functions)
			if (c.isConstructor())
				constructors.put(c, starts(c));
		return new StateMachine(states, methods, transitions, constructors, complete, variants);
	}

	/** As {@link StateMachine} reads a call: the first refinement holding, with none undecided before it. */
	private Optional<Transition> transition(RefinedFunction m, CallVariant.Effects effects, State s) {
		// Refinements are tried in declaration order, and a later one is never taken if an earlier
		// one is undecided.
		for (int i = 0; i < effects.refinements(); i++) {
			CallVariant.Entry entry = effects.entry(i, s);
			if (entry == CallVariant.Entry.UNDECIDED) {
				complete = false;
				return Optional.empty();
			}
			if (entry == CallVariant.Entry.HOLDS) {
				Set<State> to = effects.after(i, s);
				// A null target set means the state after the call could not be worked out, so no
				// transition is recorded and the machine is marked incomplete.
				complete &= to != null;
				return to == null ? Optional.empty() : Optional.of(new Transition(s, m, m.getAllStates().get(i), to));
			}
		}
		return Optional.empty();
	}

	/** A constructor with no target state may start in any state; a failed query says the same. */
	private Set<State> starts(RefinedFunction c) {
		// The new object is named OBJECT instead of this, so the constructor's target is solved as
		// a fresh variable.
		List<Predicate> tos = c.getAllStates().stream().filter(ObjectState::hasTo)
				.map(o -> rename(o.getTo(), c).substituteVariable("this", OBJECT)).toList();
		if (tos.isEmpty())
			return new LinkedHashSet<>(states);
		Context context = tc.getContext();
		// The scope opened here is always closed in finally, so OBJECT and the free parameter
		// names leave the shared context even when the solver throws.
		context.enterContext();
		try {
			context.addVarToContext(OBJECT, type, new Predicate(), element);
			free(c).forEach((name, t) -> context.addVarToContext(name, t, new Predicate(), element));
			Set<State> starts = new LinkedHashSet<>();
			for (Predicate to : tos)
				starts.addAll(solver.possibleStates(states, condition(c, to), OBJECT));
			// Filtering the states list restores state order, whatever the order in which the
			// targets added states.
			return new LinkedHashSet<>(states.stream().filter(starts::contains).toList());
		} catch (RuntimeException e) {
			complete = false;
			return new LinkedHashSet<>(states);
		} finally {
			context.exitContext();
		}
	}

	private CallVariant.Effects effects(RefinedFunction m, Predicate condition, boolean onResult,
			CallVariant.Effects any) {
		// A change with no target keeps a null to, and both sides are renamed into the query
		// namespace.
		List<ObjectState> changes = m.getAllStates().stream().map(o -> new ObjectState(rename(o.getFrom(), m),
				o.hasTo() ? rename(o.getTo(), m) : null)).toList();
		// The condition passed on already includes the parameters' refinements.
		return new SolverEffects(scope(m), changes, condition(m, condition), onResult, any);
	}

	private SolverEffects.Scope scope(RefinedFunction m) {
		return new SolverEffects.Scope(tc, solver, states, stateSets, type, free(m), element);
	}

	private static Map<String, CtTypeReference<?>> free(RefinedFunction m) {
		Map<String, CtTypeReference<?>> free = new LinkedHashMap<>();
		// Each parameter appears under its PARAM name, plus RESULT with the return type when
		// returnsValue holds, matching what rename produces.
		m.getArguments().forEach(p -> free.put(PARAM + p.getName(), p.getType()));
		if (returnsValue(m))
			free.put(RESULT, m.getType());
		return free;
	}

	/** The condition with what the parameters' refinements promise. */
	private static Predicate condition(RefinedFunction m, Predicate condition) {
		// Folds from the renamed condition; a parameter whose refinement is true adds nothing,
		// because createConjunction drops true sides.
		return m.getArguments().stream().map(p -> rename(p.getMainRefinement(), m))
				.reduce(rename(condition, m), Predicate::createConjunction);
	}

	/** As DecidingArgument reads {@code _}: the result when there is one, else the object itself. */
	private static Predicate rename(Predicate p, RefinedFunction m) {
		// For a parameter n, the predicate n > 0 && _ becomes #param_n > 0 && #result on a method
		// returning a value, or #param_n > 0 && this on a void method or constructor.
		for (Variable v : m.getArguments())
			p = p.substituteVariable(v.getName(), PARAM + v.getName());
		return p.substituteVariable("_", returnsValue(m) ? RESULT : "this");
	}

	private static boolean mentions(ObjectState o, String name) {
		return o.getFrom().getVariableNames().contains(name) || o.hasTo() && o.getTo().getVariableNames().contains(name);
	}

	private static boolean isBoolean(CtTypeReference<?> t) {
		// Accepts both the primitive and the boxed type; a null type is never boolean.
		return t != null && Set.of("boolean", "java.lang.Boolean").contains(t.getQualifiedName());
	}
}
