package ixsara.processor.state_machine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ixsara.processor.context.ObjectState;
import ixsara.processor.context.RefinedFunction;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.AliasInvocation;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.utils.Utils;

/**
 * The states of a class together with its methods, the transitions between the states, its
 * constructors and its call variants.
 *
 * @param constructors constructors mapped to the states they start in
 * @param complete     whether the state machine is complete
 * @param variants     the call variants of the methods
 */
public record StateMachine(List<State> states, List<RefinedFunction> methods, List<Transition> transitions,
		Map<RefinedFunction, Set<State>> constructors, boolean complete, List<CallVariant> variants) {
	/** How many distinct state sets a call search visits before giving up. */
	private static final int MAX_SEARCHED = 1000;

	public StateMachine {
		// Defensive copies: later changes to the caller's collections never reach the machine, and
		// List.copyOf rejects null elements.
		states = List.copyOf(states);
		methods = List.copyOf(methods);
		transitions = List.copyOf(transitions);
		// A LinkedHashMap copy keeps the caller's constructor order, which constructorsEnabling
		// returns unchanged.
		constructors = Collections.unmodifiableMap(new LinkedHashMap<>(constructors));
		variants = List.copyOf(variants);
	}

	public StateMachine(List<State> states, List<RefinedFunction> methods, List<Transition> transitions,
			Map<RefinedFunction, Set<State>> constructors, boolean complete) {
		this(states, methods, transitions, constructors, complete, List.of());
	}

	public boolean models(RefinedFunction method) {
		return methods.contains(method);
	}

	/**
	 * Whether the method may be called in every one of the given states. A state with no
	 * transition for the method forbids the call.
	 */
	public boolean allows(Set<State> current, RefinedFunction method) {
		// Each state contributes at most one transition, so a size mismatch means some state has
		// none for the method.
		List<Transition> calls = current.stream().map(s -> transition(s, method)).flatMap(Optional::stream).toList();
		if (calls.size() != current.size())
			return false;
		// a method setting no state may be called however the states differ; otherwise
		// all transitions must make the same change
		boolean preservesState = method.getAllStates().stream().noneMatch(ObjectState::hasTo);
		// With states from several transitions, differing changes would leave the result state
		// ambiguous; one or zero distinct changes keeps it determined.
		return preservesState || calls.stream().map(Transition::change).distinct().count() <= 1;
	}

	/** Whether the variant may be called in every one of the given states. */
	public boolean allows(Set<State> current, CallVariant variant) {
		if (variant.effects() == null)
			return allows(current, variant.method());
		// A variant with no effects falls back to the plain method; otherwise it is allowed
		// exactly when its applied refinements resolve.
		return applied(current, variant.effects()).isPresent();
	}

	/** The states the receiver may be in after the variant is called in any of the given states. */
	public Set<State> after(Set<State> current, CallVariant variant) {
		if (variant.effects() == null)
			return after(current, variant.method());
		CallVariant.Effects effects = variant.effects();
		// Throws when the variant is not allowed here, so callers check allows first.
		List<Integer> applied = applied(current, effects).orElseThrow();
		return ordered(current.stream()
				.flatMap(s -> applied.stream()
						.filter(i -> effects.entry(i, s) == CallVariant.Entry.HOLDS)
						.flatMap(i -> effects.after(i, s).stream()))
				.toList());
	}

	/** The variants refining a method's result. */
	public List<CallVariant> guards() {
		return variants.stream().filter(v -> v.kind() == CallVariant.Kind.RESULT).toList();
	}

	/**
	 * The indexes of the refinements applied when calling in the given states, or empty when
	 * the call cannot be resolved there.
	 * <p>
	 * When no refinement changes the state, all of them apply as long as every state holds
	 * one; otherwise only the first refinement holding in every state applies.
	 */
	private Optional<List<Integer>> applied(Set<State> current, CallVariant.Effects effects) {
		// An empty state set resolves nothing, which also keeps the everyState check below from
		// passing vacuously.
		if (current.isEmpty())
			return Optional.empty();
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < effects.refinements(); i++)
			indexes.add(i);
		List<Integer> applied;
		// Refinements that only read state can all hold together; once any of them changes state
		// only one may apply, so the results stay a single change.
		if (indexes.stream().noneMatch(effects::changesState)) {
			boolean everyState = current.stream()
					.allMatch(s -> indexes.stream().anyMatch(i -> effects.entry(i, s) == CallVariant.Entry.HOLDS));
			if (!everyState)
				return Optional.empty();
			applied = indexes;
		} else {
			Optional<Integer> first = firstApplying(current, effects);
			if (first.isEmpty())
				return Optional.empty();
			applied = List.of(first.get());
		}
		// A holding refinement with no after-states cannot be followed, so the whole call is
		// unresolved rather than silently dropping that state.
		for (State s : current)
			for (int i : applied)
				if (effects.entry(i, s) == CallVariant.Entry.HOLDS && effects.after(i, s) == null)
					return Optional.empty();
		return Optional.of(applied);
	}

	/** The first refinement holding in every state, when none is undecidable before it. */
	private static Optional<Integer> firstApplying(Set<State> current, CallVariant.Effects effects) {
		for (int i = 0; i < effects.refinements(); i++) {
			int index = i;
			List<CallVariant.Entry> entries = current.stream().map(s -> effects.entry(index, s)).toList();
			// An undecided entry before any fully holding refinement makes the choice unknowable,
			// so the search stops instead of picking a later index.
			if (entries.contains(CallVariant.Entry.UNDECIDED))
				return Optional.empty();
			if (entries.stream().allMatch(CallVariant.Entry.HOLDS::equals))
				return Optional.of(i);
		}
		return Optional.empty();
	}

	/** The calls available from a state set: the allowed methods and the allowed variants. */
	private List<CallVariant> steps(Set<State> current) {
		List<CallVariant> steps = new ArrayList<>();
		for (RefinedFunction method : methods)
			if (allows(current, method))
				steps.add(new CallVariant(method, CallVariant.Kind.ANY, new Predicate(), null));
		for (CallVariant variant : variants) {
			// result variants are never steps
			if (variant.kind() == CallVariant.Kind.RESULT || !allows(current, variant))
				continue;
			// a condition repeating what calling m() already permits adds nothing
			Set<State> reached = after(current, variant);
			// An ARGUMENTS variant is dropped when an allowed ANY variant of the same method
			// reaches the same states, since it would only add a condition to an equal path.
			boolean sameAsAnyArguments = variant.kind() == CallVariant.Kind.ARGUMENTS && variants.stream()
					.anyMatch(v -> v.method().equals(variant.method())
							&& v.kind() == CallVariant.Kind.ANY
							&& allows(current, v)
							&& after(current, v).equals(reached));
			// Steps reaching no states are dead ends for the path search and are skipped.
			if (!reached.isEmpty() && !sameAsAnyArguments)
				steps.add(variant);
		}
		return steps;
	}

	/**
	 * The methods callable in a state set, including those allowed through unconditioned variants.
	 */
	public List<RefinedFunction> allowedIn(Set<State> current) {
		// Copied into a mutable list because variants add further methods below; contains keeps
		// each method once.
		List<RefinedFunction> allowed = new ArrayList<>(methods.stream().filter(m -> allows(current, m)).toList());
		variants.stream().filter(v -> v.kind() == CallVariant.Kind.ANY && allows(current, v))
				.map(CallVariant::method).filter(m -> !allowed.contains(m)).forEach(allowed::add);
		return allowed;
	}

	public Set<State> statesAllowing(RefinedFunction method) {
		// Merged across change groups and put back in declaration order, so duplicates from
		// several groups collapse.
		return ordered(statesAllowingByRefinement(method).stream().flatMap(Set::stream).toList());
	}

	/** The states reached from the given ones by calling the method. */
	public Set<State> after(Set<State> current, RefinedFunction method) {
		return ordered(current.stream()
				.flatMap(s -> transition(s, method).orElseThrow().to().stream())
				.toList());
	}

	/**
	 * The shortest paths, at most {@code limit} of them, to a state set the final call allows,
	 * preferring paths without conditioned steps. Empty when more than {@link #MAX_SEARCHED}
	 * state sets are visited; an empty list when no path exists.
	 */
	public Optional<List<List<CallVariant>>> shortestPaths(Set<State> current, RefinedFunction call, int limit) {
		// Breadth-first over state sets: each level maps a reached set to the paths found to it so
		// far, starting from the empty path.
		Map<Set<State>, List<List<CallVariant>>> level = Map.of(current, List.<List<CallVariant>>of(List.of()));
		Set<Set<State>> visited = new HashSet<>(level.keySet());
		while (!level.isEmpty()) {
			Map<Set<State>, List<List<CallVariant>>> next = new LinkedHashMap<>();
			level.forEach((states, paths) -> {
				for (CallVariant step : steps(states)) {
					Set<State> reached = after(states, step);
					// Sets reached on an earlier level already have shorter paths, so revisiting
					// them would only yield longer ones.
					if (visited.contains(reached))
						continue;
					List<List<CallVariant>> reachedPaths = next.computeIfAbsent(reached, k -> new ArrayList<>());
					// Sets first reached on this level may be hit from several predecessors, so
					// their paths accumulate before trimming.
					paths.stream().map(path -> append(path, step)).forEach(reachedPaths::add);
				}
			});
			// fewest conditions first, at most limit paths per state set
			next.replaceAll((states, paths) -> paths.stream()
					.sorted(Comparator.comparingLong(StateMachine::conditions)).limit(limit).toList());
			// The first level holding any set that allows the call gives the shortest length; the
			// search stops there.
			List<List<CallVariant>> found = next.entrySet().stream().filter(e -> allows(e.getKey(), call))
					.flatMap(e -> e.getValue().stream()).toList();
			if (!found.isEmpty()) {
				// prefer paths without conditions; fall back to the conditioned ones
				List<List<CallVariant>> unconditioned = found.stream().filter(p -> conditions(p) == 0).toList();
				return Optional.of((unconditioned.isEmpty() ? found : unconditioned).stream().limit(limit).toList());
			}
			visited.addAll(next.keySet());
			// Checked after each level, so the visited count may pass MAX_SEARCHED by up to one
			// level before the search gives up.
			if (visited.size() > MAX_SEARCHED)
				return Optional.empty();
			level = next;
		}
		// Reached only when the reachable sets are exhausted without allowing the call.
		return Optional.of(List.of());
	}

	public List<RefinedFunction> constructorsEnabling(RefinedFunction call) {
		return constructors.entrySet().stream()
				.filter(e -> allows(e.getValue(), call))
				.map(Map.Entry::getKey)
				.toList();
	}

	/**
	 * A short description of a set of states.
	 */
	public List<List<String>> describe(Collection<State> subset) {
		return describe(subset, Set.of());
	}

	/**
	 * A short description of a set of states, with the state sets in {@code wanted} named.
	 */
	public List<List<String>> describe(Collection<State> subset, Set<Integer> wanted) {
		return StateCover.of(states, Set.copyOf(subset), wanted);
	}

	/**
	 * A description of the states agreeing with some state of the subset on the shown state sets.
	 */
	public List<List<String>> describeOnly(Collection<State> subset, Set<Integer> shown) {
		List<State> agreeing = states.stream()
				.filter(s -> subset.stream().anyMatch(member ->
						shown.stream().allMatch(k -> s.names().get(k).equals(member.names().get(k)))))
				.toList();
		return describe(agreeing, shown);
	}

	/**
	 * The state sets whose states differ between the two collections, or every state set when
	 * none differ or the remaining sets do not agree either.
	 */
	public Set<Integer> stateSetsChanged(Collection<State> before, Collection<State> after) {
		// Assumes at least one state and that every state has the same number of names, one per
		// state set; get(0) throws on an empty machine.
		Set<Integer> every = IntStream.range(0, states.get(0).names().size())
				.boxed().collect(Collectors.toCollection(TreeSet::new));
		Set<Integer> changed = every.stream()
				.filter(k -> !statesIn(before, Set.of(k)).equals(statesIn(after, Set.of(k))))
				.collect(Collectors.toCollection(TreeSet::new));
		// the unchanged sets must also agree when taken together
		Set<Integer> kept = every.stream().filter(k -> !changed.contains(k)).collect(Collectors.toSet());
		// For example, if set 0 changed but sets 1 and 2 changed jointly while each looks equal
		// alone, the pair check fails and all sets are reported.
		return !changed.isEmpty() && statesIn(before, kept).equals(statesIn(after, kept)) ? changed : every;
	}

	/** The names a collection of states has in the given state sets, in index order. */
	private static Set<List<String>> statesIn(Collection<State> subset, Set<Integer> sets) {
		return subset.stream()
				.map(s -> sets.stream().sorted().map(s.names()::get).toList())
				.collect(Collectors.toSet());
	}

	/**
	 * The state sets needed to name the given states.
	 */
	public Set<Integer> stateSetsNamed(Collection<State> subset) {
		return StateCover.namedSets(states, Set.copyOf(subset));
	}

	/**
	 * The states allowing the method, grouped by the state change of each transition.
	 */
	public List<Set<State>> statesAllowingByRefinement(RefinedFunction method) {
		Map<ObjectState, List<State>> byChange = new LinkedHashMap<>();
		transitions.stream()
				.filter(t -> t.method().equals(method))
				.forEach(t -> byChange.computeIfAbsent(t.change(), c -> new ArrayList<>()).add(t.from()));
		return byChange.values().stream().map(this::ordered).toList();
	}

	/**
	 * The subset of states, in declaration order rather than encounter order.
	 */
	public Set<State> ordered(Collection<State> subset) {
		return states.stream().filter(subset::contains).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** Whether the predicate may name one of the states. */
	public static boolean mayName(Predicate predicate, Set<String> states) {
		return mayName(predicate.getExpression(), states, false);
	}

	/**
	 * The indexes of the state sets whose states the predicate may name.
	 */
	static Set<Integer> namedSets(Predicate predicate, List<List<State>> stateSets) {
		return namedSets(predicate, stateSets, false);
	}

	/** As {@link #namedSets}, but only names used together with {@code old()} count. */
	static Set<Integer> namedSetsBefore(Predicate predicate, List<List<State>> stateSets) {
		return namedSets(predicate, stateSets, true);
	}

	private static Set<Integer> namedSets(Predicate predicate, List<List<State>> stateSets, boolean onOld) {
		return IntStream.range(0, stateSets.size())
				.filter(k -> mayName(predicate.getExpression(),
						stateSets.get(k).stream().map(s -> s.names().get(0)).collect(Collectors.toSet()), onOld))
				.boxed().collect(Collectors.toSet());
	}

	/** The candidates equal to the before state outside the changed dimensions. */
	static List<State> keeping(Collection<State> candidates, State before, Set<Integer> changed) {
		return candidates.stream()
				.filter(c -> IntStream.range(0, before.names().size())
						.allMatch(k -> changed.contains(k) || c.names().get(k).equals(before.names().get(k))))
				.toList();
	}

	/**
	 * Whether the expression may name one of the states. Conservative: any alias invocation
	 * counts as naming.
	 */
	private static boolean mayName(Expression expression, Set<String> states, boolean onOld) {
		// An alias may expand to anything, so it is always counted as possibly naming a state.
		if (expression instanceof AliasInvocation)
			return true;
		if (expression instanceof FunctionInvocation f
				&& states.contains(Utils.getSimpleName(f.getName()))
				&& (!onOld || invokesOld(f)))
			return true;
		return expression.getChildren().stream().anyMatch(e -> mayName(e, states, onOld));
	}

	private static boolean invokesOld(Expression expression) {
		return expression instanceof FunctionInvocation f && "old".equals(f.getName())
				|| expression.getChildren().stream().anyMatch(StateMachine::invokesOld);
	}

	private Optional<Transition> transition(State from, RefinedFunction method) {
		// When several transitions share a state and method, only the first in list order is used.
		return transitions.stream()
				.filter(t -> t.from().equals(from) && t.method().equals(method))
				.findFirst();
	}

	/** How many steps of a path are conditioned on their arguments. */
	private static long conditions(List<CallVariant> path) {
		return path.stream().filter(v -> v.kind() == CallVariant.Kind.ARGUMENTS).count();
	}

	private static List<CallVariant> append(List<CallVariant> path, CallVariant step) {
		List<CallVariant> extended = new ArrayList<>(path);
		extended.add(step);
		return extended;
	}
}
