/*
 * Looks for the earlier call whose arguments decided the receiver's state when a method's required
 * states fail, and for argument values that would have made those states hold. find walks the
 * receiver's state changes back to the latest one that sets a state set the failing method checks.
 * valuesAllowing then asks StateSolver for a witness over that change's postcondition and maps its
 * free arguments back to parameter names. All solver variables live in a context scope that is
 * entered and exited around the query.
 */
package ixsara.processor.state_machine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.Context;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.processor.context.Refined;
import ixsara.processor.context.RefinedFunction;
import ixsara.processor.context.StateChange;
import ixsara.processor.context.Variable;
import ixsara.processor.context.VariableInstance;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.rj_language.Predicate;
import ixsara.smt.Counterexample;
import ixsara.utils.Pair;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.reference.CtTypeReference;

/**
 * call is the earlier state change whose arguments settled the state; values maps its parameter
 * names, or "return" for the result, to the witness's value text, in the order the witness lists
 * them.
 */
public record DecidingArgument(StateChange call, Map<String, String> values) {

	/**
	 * The '#' prefix, which no Java identifier can carry, keeps this solver variable for the
	 * receiver apart from program names; leaveFree gives free arguments the same prefix.
	 */
	private static final String OBJECT = "#decided";
	/**
	 * Shown name of the result, so "_" becomes "#return" for the solver and "return" in values.
	 */
	private static final String RESULT = "return";

	public static Optional<DecidingArgument> find(TypeChecker tc, VariableInstance receiver, RefinedFunction failing,
			List<GhostState> ghostStates, CtElement invocation) throws LJError {
		List<Predicate> required = failing.getFromStates();
		// A single from-state predicate that names a variable other than this ends the search with
		// empty.
		if (!required.stream().allMatch(DecidingArgument::mentionsOnlyThis))
			return Optional.empty();
		// Only ghost states with a parent belong to a state set, and those parents identify the
		// sets that the required states test.
		List<GhostState> states = ghostStates.stream().filter(g -> g.getParent() != null).toList();
		Set<GhostFunction> checked = required.stream().flatMap(p -> p.getStateInvocations(states).stream())
				.map(GhostState::getParent).collect(Collectors.toSet());
		Optional<StateChange> call = receiver.getStateChange();
		// Walks back through earlier instances of the receiver, newest first, to the latest change
		// whose target predicate invokes a state of one of those sets; changes to unrelated sets
		// are skipped.
		while (call.isPresent() && !changes(call.get(), checked, states))
			call = call.get().previous().flatMap(VariableInstance::getStateChange);
		// Empty when no such change exists, or when its from and to predicates mention only this,
		// since then no argument or result takes part in the state it set.
		if (call.isEmpty() || dependsOnlyOnState(call.get()))
			return Optional.empty();
		StateChange deciding = call.get();
		return valuesAllowing(tc, deciding, receiver, required, invocation)
				.map(values -> new DecidingArgument(deciding, values));
	}

	private static boolean changes(StateChange call, Set<GhostFunction> stateSets, List<GhostState> states) {
		return call.change().getTo().getStateInvocations(states).stream().map(GhostState::getParent)
				.anyMatch(stateSets::contains);
	}

	private static boolean dependsOnlyOnState(StateChange call) {
		return mentionsOnlyThis(call.change().getFrom()) && mentionsOnlyThis(call.change().getTo());
	}

	private static boolean mentionsOnlyThis(Predicate predicate) {
		return predicate.getVariableNames().stream().allMatch("this"::equals);
	}

	private static Optional<Map<String, String>> valuesAllowing(TypeChecker tc, StateChange call,
			VariableInstance receiver, List<Predicate> required, CtElement invocation) throws LJError {
		Context context = tc.getContext();
		// Variables added below are dropped by exitContext in the finally block, even when the
		// solver throws.
		context.enterContext();
		try {
			context.addVarToContext(OBJECT, receiver.getType(), new Predicate(), invocation);
			// The change's postcondition is moved onto the decided object, and when a previous
			// instance exists, its name's old mentions are moved onto that object too.
			Predicate to = call.change().getTo().substituteVariable("this", OBJECT);
			if (call.previous().isPresent())
				to = to.changeOldMentions(call.previous().get().getName(), OBJECT);
			Map<String, String> free = new LinkedHashMap<>();
			Map<String, CtTypeReference<?>> types = new LinkedHashMap<>();
			RefinedFunction function = call.function();
			// Each parameter the postcondition mentions becomes a fresh variable, e.g. parameter x
			// becomes #x with free mapping #x to x; parameters it does not mention are not added.
			for (Variable parameter : function.getArguments())
				to = leaveFree(context, to, parameter.getName(), parameter.getType(), parameter.getName(), free, types,
						invocation);
			// For a value-returning method "_" becomes the free variable #return; otherwise "_"
			// denotes the decided object itself.
			to = StateMachineBuilder.returnsValue(function)
					? leaveFree(context, to, "_", function.getType(), RESULT, free, types, invocation)
					: to.substituteVariable("_", OBJECT);
			// The previous instance's refinement, or an empty predicate when there is none, is
			// what was known before the change; conjoined with the postcondition it describes the
			// object right after it.
			Predicate before = call.previous().map(Refined::getRefinement).orElse(new Predicate());
			Predicate after = Predicate.createConjunction(before, to);
			// Folding from the literal false makes allowed the disjunction of the required states,
			// so an empty list allows nothing.
			Predicate allowed = required.stream().map(p -> p.substituteVariable("this", OBJECT))
					.reduce(Predicate.createLit("false", "boolean"), Predicate::createDisjunction);

			// The witness's values of the free arguments are kept only if, once
			// pinned, they alone establish one of the required states.
			StateSolver solver = new StateSolver(tc, invocation.getPosition());
			Optional<Counterexample> witness = solver.witness(after, allowed);
			if (witness.isEmpty())
				return Optional.empty();
			List<Pair<String, String>> values = witness.get().assignments().stream()
					.filter(a -> free.containsKey(a.first())).toList();
			Optional<Predicate> pinned = pinned(values, types);
			// A value that cannot be written as a literal of its type also rejects the whole
			// answer.
			if (pinned.isEmpty()
					|| !solver.implies(Predicate.createConjunction(after, pinned.get()), allowed))
				return Optional.empty();
			// Keys go back from solver names to shown names, e.g. #x to x and #return to return;
			// for a repeated key the first value wins.
			return Optional.of(values.stream().collect(Collectors.toMap(a -> free.get(a.first()), Pair::second,
					(a, b) -> a, LinkedHashMap::new)));
		} finally {
			context.exitContext();
		}
	}

	private static Predicate leaveFree(Context context, Predicate predicate, String name, CtTypeReference<?> type,
			String shownAs, Map<String, String> free, Map<String, CtTypeReference<?>> types,
			CtElement invocation) {
		if (!predicate.getVariableNames().contains(name))
			return predicate;
		// Declared in the open context with an empty predicate, so nothing but its type is assumed
		// about it.
		String fresh = "#" + shownAs;
		context.addVarToContext(fresh, type, new Predicate(), invocation);
		free.put(fresh, shownAs);
		types.put(fresh, type);
		return predicate.substituteVariable(name, fresh);
	}

	// Equalities fixing each free argument to its value; empty when a value is not
	// a literal of its type.
	private static Optional<Predicate> pinned(List<Pair<String, String>> values,
			Map<String, CtTypeReference<?>> types) {
		Predicate pinned = new Predicate();
		for (Pair<String, String> value : values) {
			// Rewrites solver-style negatives, e.g. "(- 5)" becomes "-5", before createLit reads
			// them; other text passes through unchanged.
			String literal = value.second().replaceAll("^\\(-\\s*(.*)\\)$", "-$1");
			try {
				Predicate equals = Predicate.createEquals(Predicate.createVar(value.first()),
						Predicate.createLit(literal, types.get(value.first()).toString()));
				pinned = Predicate.createConjunction(pinned, equals);
			} catch (IllegalArgumentException e) {
				return Optional.empty();
			}
		}
		return Optional.of(pinned);
	}
}
