/*
 * Answers a call variant's state-machine questions with the solver: whether a refinement's from
 * predicate holds, may hold or fails in a state, and which states can follow. Each question runs
 * in withScope, which declares the receiver before and after the call and the free variables in a
 * temporary context; a failed query gives an unknown answer. Answers are cached per refinement
 * index, keyed by the state's values on the state sets that matter, so states agreeing there share
 * one solver call. A result-conditioned variant defers to the ANY variant for entry and candidate
 * successors.
 */
package ixsara.processor.state_machine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ixsara.diagnostics.DebugLog;
import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.Context;
import ixsara.processor.context.ObjectState;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.rj_language.Predicate;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.reference.CtTypeReference;

final class SolverEffects implements CallVariant.Effects {

	/**
	 * Solver names for the receiver before and after the call; the '#' keeps them apart from Java
	 * identifiers.
	 */
	static final String BEFORE = "#state_before", AFTER = "#state_after";

	/**
	 * Shared by a call's variants: states lists every state combination in order, each stateSets
	 * entry holds one set's states with the value as their first name, and free lists further
	 * variables declared for each query.
	 */
	record Scope(TypeChecker tc, StateSolver solver, List<State> states, List<List<State>> stateSets,
			CtTypeReference<?> type, Map<String, CtTypeReference<?>> free, CtElement element) {
	}

	private final Scope scope;
	private final List<ObjectState> changes;
	private final Predicate condition;
	/**
	 * True when the condition is on the result; it is then left out of the state before and added
	 * only where the state after is computed.
	 */
	private final boolean onResult;
	/**
	 * Non-null only for a query, holding the method's return refinement.
	 */
	private final Predicate query;
	/**
	 * Effects of the ANY variant, used by result variants; null for queries.
	 */
	private final CallVariant.Effects any;

	/**
	 * Per refinement index, maps the state's names on the sets named by from and condition to the
	 * entry verdict.
	 */
	private final Map<Integer, Map<List<String>, CallVariant.Entry>> entries = new HashMap<>();
	/**
	 * Per refinement index and state; an empty Optional records unknown successors, later returned
	 * as null.
	 */
	private final Map<Integer, Map<State, Optional<Set<State>>>> afters = new HashMap<>();
	/**
	 * Per refinement index, maps the state's values on the sets from StateMachine.namedSetsBefore
	 * to the named sets' value lists that the change can reach.
	 */
	private final Map<Integer, Map<List<String>, Set<List<String>>>> reachedBefore = new HashMap<>();

	SolverEffects(Scope scope, List<ObjectState> changes, Predicate condition, boolean onResult,
			CallVariant.Effects any) {
		this(scope, changes, condition, onResult, null, any);
	}

	// A query narrows where the receiver may be, and asks nothing about what the
	// method does to the receiver's states.
	static SolverEffects ofQuery(Scope scope, Predicate returnRefinement, Predicate condition) {
		return new SolverEffects(scope, List.of(), condition, true, returnRefinement, null);
	}

	private SolverEffects(Scope scope, List<ObjectState> changes, Predicate condition, boolean onResult,
			Predicate query, CallVariant.Effects any) {
		this.scope = scope;
		this.changes = changes;
		this.condition = condition;
		this.onResult = onResult;
		this.query = query;
		this.any = any;
	}

	@Override
	public int refinements() {
		return query != null ? 1 : changes.size();
	}

	@Override
	public boolean changesState(int index) {
		return query == null && changes.get(index).hasTo();
	}

	@Override
	public CallVariant.Entry entry(int index, State state) {
		if (query != null)
			return CallVariant.Entry.HOLDS;
		// The result is unknown on entry, so a result variant takes its verdict from the ANY
		// variant.
		if (onResult && any != null)
			return any.entry(index, state);
		Predicate from = changes.get(index).getFrom();
		// Example: with sets open/closed and idle/busy, when from and condition name only the
		// first set, states open and idle and open and busy share the key [open] and one solver
		// call.
		List<String> named = namedSets(from).stream().map(state.names()::get).toList();
		return entries.computeIfAbsent(index, i -> new HashMap<>()).computeIfAbsent(named,
				n -> withScope(() -> {
					Predicate before = before(state);
					Predicate fromBefore = from.substituteVariable("this", BEFORE);
					// HOLDS if the solver proves the state implies from, UNDECIDED if it finds
					// them compatible, otherwise FAILS; a failed query also gives UNDECIDED.
					if (scope.solver().implies(before, fromBefore))
						return CallVariant.Entry.HOLDS;
					return scope.solver().compatible(before, fromBefore) ? CallVariant.Entry.UNDECIDED
							: CallVariant.Entry.FAILS;
				}).orElse(CallVariant.Entry.UNDECIDED));
	}

	@Override
	public Set<State> after(int index, State state) {
		Map<State, Optional<Set<State>>> known = afters.computeIfAbsent(index, i -> new HashMap<>());
		if (!known.containsKey(state)) {
			// A null from the ANY variant stays unknown without any solver call.
			Set<State> candidates = onResult && any != null ? any.after(index, state)
					: Set.copyOf(scope.states());
			known.put(state, candidates == null ? Optional.empty() : computeAfter(index, state, candidates));
		}
		// Null means unknown successors: the ANY variant gave null, the solver failed, or a
		// variant without a result condition reached no state, while a result variant returns its
		// empty set as is.
		return known.get(state).orElse(null);
	}

	private Optional<Set<State>> computeAfter(int index, State state, Set<State> candidates) {
		return withScope(() -> {
			// A query changes nothing; it only tests whether the state fits the return refinement
			// and the condition, giving the state itself or an empty set.
			if (query != null) {
				Predicate known = Predicate.createConjunction(before(state),
						Predicate.createConjunction(query.substituteVariable("this", BEFORE), condition));
				return possibleStates(Set.of(state), known, BEFORE);
			}
			ObjectState change = changes.get(index);
			// A refinement with no target predicate leaves the state as it is.
			if (!change.hasTo())
				return Set.of(state);
			// Sorted so value lists built from these indices follow state-set order, which the
			// cached lists and the filter below rely on to match.
			List<Integer> named = namedSets(change.getTo()).stream().sorted().toList();
			Set<State> kept = Set.copyOf(StateMachine.keeping(candidates, state, Set.copyOf(named)));
			List<String> before = StateMachine.namedSetsBefore(change.getTo(), scope.stateSets()).stream().sorted()
					.map(state.names()::get).toList();
			Map<List<String>, Set<List<String>>> reached = reachedBefore.computeIfAbsent(index, i -> new HashMap<>());
			// The solver runs only on a cache miss, and the stored value lists are reused for
			// every current state with the same values on the before sets.
			if (!reached.containsKey(before)) {
				Predicate to = change.getTo().substituteVariable("this", AFTER)
						.changeOldMentions(BEFORE, AFTER);
				Predicate known = Predicate.createConjunction(before(state), to);
				// Since before leaves a result condition out, it is added here, where the result
				// is known.
				if (onResult)
					known = Predicate.createConjunction(known, condition);
				reached.put(before, possibleStates(kept, known, AFTER).stream()
						.map(c -> named.stream().map(c.names()::get).toList()).collect(Collectors.toSet()));
			}
			// Successors keep scope order and must also be among this state's kept candidates, as
			// the cached lists may come from another state.
			Set<State> next = scope.states().stream().filter(kept::contains)
					.filter(c -> reached.get(before).contains(named.stream().map(c.names()::get).toList()))
					.collect(Collectors.toCollection(LinkedHashSet::new));
			return next.isEmpty() && !onResult ? null : next;
		});
	}

	private Set<State> possibleStates(Set<State> candidates, Predicate known, String variable) throws LJError {
		List<List<State>> sets = scope.stateSets();
		// setStates counts single-set values; e.g. sets of 2 and 3 values give 5, so 6 candidates
		// are first narrowed with 5 per-set checks, while 5 or fewer are checked directly.
		int setStates = sets.stream().mapToInt(List::size).sum();
		List<State> ordered = scope.states().stream().filter(candidates::contains).toList();
		// Few enough candidates are checked directly.
		if (ordered.size() <= setStates)
			return scope.solver().possibleStates(ordered, known, variable);
		// Otherwise each state set is narrowed on its own first, and only the
		// combinations whose values all remain possible are checked.
		List<Set<String>> possible = new ArrayList<>();
		for (int k = 0; k < sets.size(); k++) {
			int set = k;
			// Only values some candidate carries in this set are checked; set copies the loop
			// index for use in the lambda.
			List<State> values = sets.get(k).stream()
					.filter(v -> ordered.stream().anyMatch(c -> c.names().get(set).equals(v.names().get(0))))
					.toList();
			possible.add(scope.solver().possibleStates(values, known, variable).stream()
					.map(v -> v.names().get(0)).collect(Collectors.toSet()));
		}
		// A combination survives only if each of its values stayed possible in its own set;
		// survivors still get a joint check, since values possible alone need not be possible
		// together.
		List<State> combined = ordered.stream().filter(c -> {
			for (int k = 0; k < sets.size(); k++)
				if (!possible.get(k).contains(c.names().get(k)))
					return false;
			return true;
		}).toList();
		return scope.solver().possibleStates(combined, known, variable);
	}

	private Set<Integer> namedSets(Predicate predicate) {
		// Sets the condition names are added, so the condition's sets also decide cache keys and
		// successors.
		Set<Integer> named = new HashSet<>(StateMachine.namedSets(predicate, scope.stateSets()));
		named.addAll(StateMachine.namedSets(condition, scope.stateSets()));
		return named;
	}

	private Predicate before(State state) {
		// A condition on the result is not known on entry, so the condition joins
		// the state before only when it is on the arguments.
		Predicate before = state.predicate().substituteVariable("this", BEFORE);
		return onResult ? before : Predicate.createConjunction(before, condition);
	}

	private <T> Optional<T> withScope(SolverQuery<T> query) {
		Context context = scope.tc().getContext();
		context.enterContext();
		try {
			// Receiver variables take the scope's type and free variables get empty predicates;
			// all are removed again in finally.
			context.addVarToContext(BEFORE, scope.type(), new Predicate(), scope.element());
			context.addVarToContext(AFTER, scope.type(), new Predicate(), scope.element());
			scope.free().forEach((name, type) -> context.addVarToContext(name, type, new Predicate(), scope.element()));
			// A null answer becomes empty, like a failed query; since ask throws LJError and this
			// method declares nothing, LJError is unchecked and caught below as well.
			return Optional.ofNullable(query.ask());
		} catch (RuntimeException e) {
			// A failed query leaves the effect unknown.
			DebugLog.warn("Could not compute the effect of a call: " + e.getMessage());
			return Optional.empty();
		} finally {
			context.exitContext();
		}
	}

	private interface SolverQuery<T> {
		T ask() throws LJError;
	}
}
