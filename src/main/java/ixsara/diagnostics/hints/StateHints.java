package ixsara.diagnostics.hints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.SourceReference;
import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.processor.context.Refined;
import ixsara.processor.context.RefinedFunction;
import ixsara.processor.state_machine.CallVariant;
import ixsara.processor.state_machine.DecidingArgument;
import ixsara.processor.state_machine.State;
import ixsara.processor.state_machine.StateMachine;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.Var;
import ixsara.utils.Utils;

import spoon.reflect.reference.CtTypeReference;

/**
 * Builds the hints that explain a call that is not allowed in the current state of its receiver,
 * using the transitions recorded in a {@link StateMachine}.
 */
public final class StateHints {

	/** The longest calling sequence that is still described. */
	private static final int MAX_SEQUENCE_LENGTH = 3;
	private static final int MAX_SEQUENCES = 3;
	/** The number of method signatures listed individually before the rest are elided. */
	private static final int MAX_LISTED_CALLS = 5;

	private final StateMachine machine;
	private final String receiver;
	/** The receiver formatted as code. */
	private final String shownReceiver;
	/** The sets of states in which the call is allowed by its refinement. */
	private final List<Set<State>> goals;
	/** The indices of the state sets named by the goals. */
	private final Set<Integer> checkedSets;
	/** The name of the state set a state belongs to, if it has one. */
	private final Function<String, Optional<String>> setNameOf;
	/** Whether a state reads better as the value of a state set than as the state itself. */
	private final boolean asValues;

	private StateHints(StateMachine machine, String receiver, RefinedFunction call,
			Function<String, Optional<String>> setNameOf) {
		this.machine = machine;
		this.receiver = receiver;
		this.shownReceiver = Code.of(receiver);
		this.setNameOf = setNameOf;
		// States are shown as values of their sets as soon as any state has a set name.
		this.asValues = machine.states().stream().flatMap(s -> s.names().stream())
				.anyMatch(name -> setNameOf.apply(name).isPresent());
		this.goals = machine.statesAllowingByRefinement(call);
		this.checkedSets = goals.stream().flatMap(g -> machine.stateSetsNamed(g).stream())
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Describes how the receiver can reach the state a call needs, or, when its state is unknown or
	 * undecided at that line, which states the call needs.
	 *
	 * @param category the diagnosis of the failing call
	 * @param checkedElsewhere whether what is known at the line does not decide the state
	 * @param setNameOf the name of the state set a state belongs to, if it has one
	 */
	public static List<Hint> forCall(StateMachine machine, RefinedFunction call, Set<State> current, String receiver,
			ErrorCategory category, boolean checkedElsewhere, Function<String, Optional<String>> setNameOf) {
		// No hints when the machine does not model the call, the receiver has no known states, or
		// the call is already allowed in them.
		if (!machine.models(call) || current.isEmpty() || machine.allows(current, call))
			return List.of();
		var hints = new StateHints(machine, receiver, call, setNameOf);
		// No goals means no state allows the call by its refinement, so there is nothing to steer
		// toward.
		if (hints.goals.isEmpty())
			return List.of();
		if (category == ErrorCategory.UNKNOWN || checkedElsewhere)
			return hints.anyState(current, call, checkedElsewhere);
		boolean pathDependent = category == ErrorCategory.PATH_DEPENDENT_STATE;
		// A guard is only suggested when no sequence of calls reaches the needed state, and the
		// available calls are only listed when nothing else was found.
		var sequences = hints.howToReach(current, call,
				() -> machine.complete() ? List.of(hints.unreachable(current, call, pathDependent)) : List.of());
		boolean reachable = sequences.stream().anyMatch(h -> h.kind() == Hint.Kind.CALL_SEQUENCE);
		// When no sequence reaches the goal, a guard is added as the remaining way to make the
		// call allowed.
		var found = reachable ? sequences
				: Stream.concat(sequences.stream(), hints.guard(current, call).stream()).toList();
		var allowed = hints.allowedCalls(current).stream()
				.filter(h -> found.isEmpty() || h.kind() != Hint.Kind.AVAILABLE_CALLS);
		return Stream.concat(found.stream(), allowed).toList();
	}

	/**
	 * Describes a call whose arguments decide which state it leaves the receiver in, and the values
	 * with which the failing call would be allowed. The hint is anchored at the line of that call.
	 */
	public static Hint decidingArgument(DecidingArgument deciding, String receiver) {
		var function = deciding.call().function();
		// Constructors are named "<init>", so they are shown as a new expression instead of a call
		// on the receiver.
		String call = "<init>".equals(function.getName())
				? "new " + Utils.getSimpleName(function.getTargetClass()) + namedParameters(function)
				: receiver + "." + declaration(function);
		String values = deciding.values().isEmpty() ? "other arguments"
				: deciding.values().entrySet().stream()
						.map(e -> Code.of(e.getKey() + " == " + e.getValue()))
						.collect(Collectors.joining(" and "));
		String line = "line " + deciding.call().position().getLine();
		String before = Code.of(call) + " on ";
		String message = String.format("%s%s decides the state of %s: with %s, this call would be allowed",
				before, line, Code.of(receiver), values);
		return new Hint(Hint.Kind.DECIDING_ARGUMENT, message,
				SourceReference.of(message, line, before.length(), deciding.call().position()));
	}

	/**
	 * Hints for a state that is unknown or undecided: the states the call needs, a guard, and the
	 * sequences of calls that reach them.
	 */
	private List<Hint> anyState(Set<State> current, RefinedFunction call, boolean checkedElsewhere) {
		String known = checkedElsewhere
				? "What is known here does not decide the state of " + shownReceiver
				: "The state of " + shownReceiver + " is unknown here";
		String message = known + ", and this call needs " + (asValues ? "" : "it to be ") + needed();
		message += newObjects(call).map(c -> ". Objects created with " + c + " start in such a state").orElse("");
		List<Hint> hints = new ArrayList<>();
		hints.add(new Hint(Hint.Kind.NEEDED_STATE, message));
		hints.addAll(guard(current, call));
		hints.addAll(howToReach(current, call, List::of));
		return hints;
	}

	/**
	 * The shortest sequences of calls after which the call is allowed, or the hints supplied by
	 * {@code unreachable} when there is none.
	 */
	private List<Hint> howToReach(Set<State> current, RefinedFunction call,
			Supplier<List<Hint>> unreachable) {
		// An empty Optional means the search gave no answer, while an empty list means it proved
		// that no sequence exists; only the latter yields the unreachable hints.
		var search = machine.shortestPaths(current, call, MAX_SEQUENCES);
		if (search.isEmpty())
			return List.of();
		var sequences = search.get();
		if (sequences.isEmpty())
			return unreachable.get(); // no sequence of calls reaches the needed state
		// Sequences come shortest first, so when the first is too long every one is, and none is
		// described.
		if (sequences.get(0).size() > MAX_SEQUENCE_LENGTH)
			return List.of();
		return sequences.stream().map(sequence -> callSequence(current, sequence)).toList();
	}

	/**
	 * A check that is allowed in the current states and after which the call is allowed; suggested
	 * only when exactly one such check exists.
	 */
	private List<Hint> guard(Set<State> current, RefinedFunction call) {
		List<CallVariant> guards = new ArrayList<>();
		boolean anyCombination = anyCombination(current);
		for (CallVariant guard : machine.guards()) {
			// When the current states form every combination of their values, only guards that name
			// a state of a checked set are considered.
			if (anyCombination && !namesCheckedState(guard.method()))
				continue;
			if (!machine.allows(current, guard))
				continue;
			Set<State> reached = machine.after(current, guard);
			// An empty result means the guard leads nowhere, and the call is then not counted as
			// allowed after it.
			if (!reached.isEmpty() && machine.allows(reached, call))
				guards.add(guard);
		}
		// With several qualifying guards none is suggested, and with none there is nothing to
		// suggest.
		if (guards.size() != 1)
			return List.of();
		CallVariant guard = guards.get(0);
		String check = (guard.negatedResult() ? "!" : "") + guardCall(guard.method());
		// A guard that takes arguments is shown with its declaration so they can be filled in.
		String arguments = guard.method().getArguments().isEmpty() ? ""
				: ", filling in the arguments of " + Code.of(declaration(guard.method()));
		String message = String.format("Guard this call with %s%s; inside it, %s",
				Code.of("if (" + check + ")"), arguments, isIn(needed()));
		return List.of(new Hint(Hint.Kind.GUARD, message));
	}

	/**
	 * Whether the current states contain every combination of the values they have in each state set.
	 */
	private boolean anyCombination(Set<State> current) {
		long combinations = 1;
		// Every state has one name per state set, so the first state gives the number of sets; the
		// set is never empty here because forCall returns early on empty states.
		for (int set = 0; set < current.iterator().next().names().size(); set++) {
			int index = set;
			combinations *= current.stream().map(s -> s.names().get(index)).distinct().count();
		}
		// Two sets with 2 and 3 distinct values give 6 combinations, so six current states mean
		// every pairing is present.
		return combinations == current.size();
	}

	/**
	 * Whether a method may name, in its state refinements or in its return refinement, a state of a
	 * set the failing call checks.
	 */
	private boolean namesCheckedState(RefinedFunction method) {
		Set<String> checked = machine.states().stream()
				.flatMap(s -> checkedSets.stream().map(s.names()::get)).collect(Collectors.toSet());
		var refinements = Stream.concat(
				method.getAllStates().stream().flatMap(o -> Stream.of(o.getFrom(), o.getTo())),
				Stream.ofNullable(method.getRefReturn()));
		return refinements.anyMatch(p -> StateMachine.mayName(p, checked));
	}

	private Hint callSequence(Set<State> current, List<CallVariant> sequence) {
		// Only the state sets changed by the sequence are described afterwards.
		Set<State> reached = current;
		for (CallVariant step : sequence)
			reached = machine.after(reached, step);
		Set<Integer> changed = machine.stateSetsChanged(current, reached);
		String calls = sequence.stream().map(this::call).collect(Collectors.joining(", then "));
		return new Hint(Hint.Kind.CALL_SEQUENCE,
				String.format("Call %s before this call; afterwards %s",
						calls, isIn(join(machine.describeOnly(reached, changed)))));
	}

	private Hint unreachable(Set<State> current, RefinedFunction call, boolean pathDependent) {
		if (pathDependent && asValues)
			return new Hint(Hint.Kind.PATH_DEPENDENT_STATE, String.format(
					"Depending on the path taken, %s here, and no sequence of calls moves %s from all of them to %s"
							+ ". Make %s reach this line in the same state on every path",
					namesHere(current), shownReceiver, needed(), shownReceiver));
		if (pathDependent)
			return new Hint(Hint.Kind.PATH_DEPENDENT_STATE, String.format(
					"%s can be in %s here, depending on the path taken, and no sequence of calls moves all of them to %s"
							+ ". Make %s reach this line in the same state on every path",
					shownReceiver, namesHere(current), needed(), shownReceiver));
		String message = String.format("No sequence of calls moves %s from %s to %s",
				shownReceiver, namesHere(current), needed());
		message += newObjects(call).map(c -> ". Create a new object instead with " + c).orElse("");
		return new Hint(Hint.Kind.UNREACHABLE_STATE, message);
	}

	private List<Hint> allowedCalls(Set<State> current) {
		List<RefinedFunction> allowed = machine.allowedIn(current);
		if (!allowed.isEmpty()) {
			List<String> signatures = allowed.stream().map(StateHints::signature).map(Code::of).toList();
			// An incomplete machine may allow calls it does not record, so the list is marked as
			// possibly partial.
			String others = machine.complete() ? "" : " (and possibly others)";
			return List.of(new Hint(Hint.Kind.AVAILABLE_CALLS,
					String.format("%s %s, %s can call: %s%s",
							asValues ? "When" : "In state", namesHere(current), shownReceiver,
							list(signatures), others)));
		}
		// A final-state hint needs every current state to allow no call on its own, not just the
		// states taken together.
		boolean noCallsInAnyState = current.stream().allMatch(s -> machine.allowedIn(Set.of(s)).isEmpty());
		if (machine.complete() && noCallsInAnyState)
			return List.of(new Hint(Hint.Kind.FINAL_STATE, asValues
					? String.format("When %s, none of the methods of %s with state refinements can be called",
							namesHere(current), shownReceiver)
					: String.format("%s is in state %s, where none of its methods with state refinements can be called",
							shownReceiver, namesHere(current))));
		return List.of();
	}

	/**
	 * Constructors whose new objects allow the call, described with their parameter types; none when
	 * the receiver is the current object, or no constructor qualifies.
	 */
	private Optional<String> newObjects(RefinedFunction call) {
		// A new object cannot replace the current object, so no constructor is suggested for it.
		if (receiver.equals("this"))
			return Optional.empty();
		List<String> constructors = machine.constructorsEnabling(call).stream()
				.map(StateHints::constructor).distinct().map(Code::of).toList();
		return constructors.isEmpty() ? Optional.empty() : Optional.of(String.join(" or ", constructors));
	}

	private String call(RefinedFunction method) {
		return receiver + "." + signature(method);
	}

	/** The call of a guard, with its arguments elided when it has any. */
	private String guardCall(RefinedFunction method) {
		String arguments = method.getArguments().isEmpty() ? "()" : "(...)";
		return receiver + "." + Utils.getSimpleName(method.getName()) + arguments;
	}

	/** A method with its parameter types and names. */
	private static String declaration(RefinedFunction method) {
		return Utils.getSimpleName(method.getName()) + namedParameters(method);
	}

	private String call(CallVariant step) {
		if (step.kind() != CallVariant.Kind.ARGUMENTS)
			return Code.of(call(step.method()));
		// The call with the argument value, when the condition names it alone, and the method
		// with the condition appended otherwise.
		var condition = step.condition().getExpression();
		return argumentValue(step.method(), condition)
				.map(value -> Code.of(receiver + "." + Utils.getSimpleName(step.method().getName()) + "(" + value + ")"))
				.orElse(Code.of(receiver + "." + declaration(step.method())) + " with "
						+ Code.of(condition.toDisplayString()));
	}

	/** The constant compared with a call's single parameter, when the condition names it alone; one
	 *  that also mentions variables cannot be written as an argument. */
	private static Optional<String> argumentValue(RefinedFunction method, Expression condition) {
		// Only a single-parameter method compared with == can have its condition turned into an
		// argument value.
		if (method.getArguments().size() != 1 || !(condition instanceof BinaryExpression equality)
				|| !equality.getOperator().equals("=="))
			return Optional.empty();
		var parameter = new Var(method.getArguments().get(0).getName());
		if (equality.getFirstOperand().equals(parameter))
			return constant(equality.getSecondOperand());
		if (equality.getSecondOperand().equals(parameter))
			return constant(equality.getFirstOperand());
		return Optional.empty();
	}

	private static Optional<String> constant(Expression e) {
		var variables = new ArrayList<String>();
		e.getVariableNames(variables);
		// An operand that mentions any variable is not a constant that can be written as an
		// argument.
		return variables.isEmpty() ? Optional.of(e.toDisplayString()) : Optional.empty();
	}

	public static String signature(RefinedFunction method) {
		return Utils.getSimpleName(method.getName()) + parameters(method);
	}

	private static String constructor(RefinedFunction constructor) {
		return "new " + Utils.getSimpleName(constructor.getTargetClass()) + parameters(constructor);
	}

	/** The parameters with their types and names, as the method is declared. */
	private static String namedParameters(RefinedFunction function) {
		return function.getArguments().stream()
				.map(v -> v.getType().getSimpleName() + " " + v.getName())
				.collect(Collectors.joining(", ", "(", ")"));
	}

	private static String parameters(RefinedFunction function) {
		return function.getArguments().stream().map(Refined::getType)
				.map(CtTypeReference::getSimpleName).collect(Collectors.joining(", ", "(", ")"));
	}

	private String isIn(String states) {
		return (asValues ? "" : shownReceiver + " is ") + states;
	}

	private String names(Collection<State> states) {
		return join(machine.describe(states));
	}

	/** As {@link #names}, but described with respect to the state sets the failing call checks. */
	private String namesHere(Collection<State> current) {
		return join(machine.describe(current, checkedSets));
	}

	/** The states the call needs: the union of the goals when it is not every state, and the goals
	 *  described one by one otherwise. */
	private String needed() {
		Set<State> goal = machine.ordered(goals.stream().flatMap(Collection::stream).toList());
		// When the goals together cover every state, their union says nothing, so each goal is
		// described separately instead.
		if (goal.size() < machine.states().size())
			return names(goal);
		return join(goals.stream().flatMap(g -> machine.describe(g).stream()).distinct().toList());
	}

	/**
	 * Joins each group of state names with "and" and the groups with "or", parenthesizing groups of
	 * more than one name when there are several groups.
	 */
	private String join(List<List<String>> groups) {
		return groups.stream().map(group -> {
			String states = group.stream().map(this::stateName).collect(Collectors.joining(" and "));
			// Each group is parenthesized so that "and" binds tighter than "or"; with a single
			// group no parentheses are needed.
			return groups.size() > 1 && group.size() > 1 ? "(" + states + ")" : states;
		}).collect(Collectors.joining(" or "));
	}

	private String stateName(String state) {
		if (!asValues)
			return Code.of(state);
		// A state without a set name is shown applied to the receiver, for example "open(x)"; one
		// with a set name is shown as "set(x) == state".
		return Code.of(setNameOf.apply(state)
				.map(set -> set + "(" + receiver + ") == " + state)
				.orElse(state + "(" + receiver + ")"));
	}

	private static String list(List<String> items) {
		if (items.size() <= MAX_LISTED_CALLS)
			return String.join(", ", items);
		// With seven signatures, the first five are listed and followed by "...".
		return String.join(", ", items.subList(0, MAX_LISTED_CALLS)) + ", ...";
	}
}
