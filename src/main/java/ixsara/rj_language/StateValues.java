/*
 * Converts typestate checks between two spellings: set form "set(o) == s" and shorthand "s(o)". An
 * instance holds the known states, a test for which names are variables, and a function that may
 * narrow candidate sets by argument; toShorthand uses these to rewrite comparisons into state
 * calls. The static toSetForm reverses this, turning each one-argument call whose name resolves to
 * exactly one named set back into a comparison. Both work on a clone of the input and rewrite
 * top-down, replacing matched nodes and descending into the rest.
 */
package ixsara.rj_language;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import ixsara.diagnostics.errors.CustomError;
import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.UnaryExpression;
import ixsara.rj_language.ast.Var;
import ixsara.utils.Utils;

public final class StateValues {

	private final List<GhostState> states;
	private final java.util.function.Predicate<String> isVariable;
	private final Function<Expression, Optional<java.util.function.Predicate<GhostFunction>>> setsFor;

	public StateValues(List<GhostState> states, java.util.function.Predicate<String> isVariable,
			Function<Expression, Optional<java.util.function.Predicate<GhostFunction>>> setsFor) {
		this.states = states;
		this.isVariable = isVariable;
		this.setsFor = setsFor;
	}

	// (set(o) == a) -> (a(o)) ; (set(o) != b) -> (!b(o)), when a/b is a state of set
	public Expression toShorthand(Expression expression) throws LJError {
		return rewrite(expression.clone());
	}

	private Expression rewrite(Expression e) throws LJError {
		// The set call may sit on either side, so "a == set(o)" also matches; a matched comparison
		// is replaced whole and its operands are not visited further.
		if (e instanceof BinaryExpression b
				&& (b.getOperator().equals("==") || b.getOperator().equals("!="))) {
			Optional<FunctionInvocation> state = stateOf(b.getFirstOperand(), b.getSecondOperand());
			if (state.isEmpty()) {
				state = stateOf(b.getSecondOperand(), b.getFirstOperand());
			}
			if (state.isPresent()) {
				return b.getOperator().equals("==") ? state.get() : new UnaryExpression("!", state.get());
			}
		}
		// Children are replaced in place, so comparisons nested inside conjunctions or other
		// operators are also rewritten.
		for (int i = 0; i < e.getChildren().size(); i++) {
			e.setChild(i, rewrite(e.getChildren().get(i)));
		}
		return e;
	}

	// The state invocation for "set(o) == name" when name is a state of the matching set(s);
	// fails when name only belongs to another set with the same prefix.
	private Optional<FunctionInvocation> stateOf(Expression set, Expression name) throws LJError {
		// Only a one-argument call compared with a plain non-variable name qualifies; "set(x) ==
		// y" with y a variable stays unchanged.
		if (!(set instanceof FunctionInvocation invocation)
				|| invocation.getArgs().size() != 1 || !(name instanceof Var var)
				|| isVariable.test(var.getName())) {
			return Optional.empty();
		}
		Expression argument = invocation.getArgs().get(0);
		// An empty result applies no type filter, leaving every set whose name matches the call as
		// a candidate.
		Optional<java.util.function.Predicate<GhostFunction>> ofType = setsFor.apply(argument);
		List<GhostFunction> sets = states.stream()
				.map(GhostState::getParent)
				.filter(Objects::nonNull)
				.distinct()
				.filter(s -> s.matches(invocation.getName())
						&& ofType.map(p -> p.test(s)).orElse(true))
				.toList();
		// only rewrite when the state belongs to the candidate sets
		long withState = sets.stream().filter(s -> !statesOf(s, var.getName()).isEmpty()).count();
		// With a type filter one candidate holding the state suffices; without it all must hold
		// it. E.g. two candidate sets, only one with "open", no filter: withState 1 != 2, so no
		// rewrite.
		if (withState > 0 && (ofType.isPresent() || withState == sets.size())) {
			return Optional.of(new FunctionInvocation(qualifiedLike(invocation.getName(), var.getName()),
					List.of(argument.clone())));
		}
		// The error is raised only when no candidate owns the name but a different set with the
		// same prefix does; the message lists the first such candidate's states.
		if (withState == 0) {
			for (GhostFunction s : sets) {
				if (isStateOfAnotherSet(var.getName(), s)) {
					throw new CustomError(String.format("State '%s' is not a state of '%s' (its states are %s)",
							var.getName(), s.getName(),
							statesOf(s, null).stream().map(GhostFunction::getName).collect(Collectors.joining(", "))));
				}
			}
		}
		return Optional.empty();
	}

	// Turns the shorthand forms back into set form: "s(v)" becomes
	// "set(v) == s" (or "set(v) != s" under a negation).
	public static Expression toSetForm(Expression expression, List<GhostState> states, List<GhostFunction> ghosts) {
		return rewriteToSetForm(expression.clone(), states, ghosts);
	}

	private static Expression rewriteToSetForm(Expression e, List<GhostState> states,
			List<GhostFunction> ghosts) {
		// A negated state call becomes a single "!=" comparison; if that fails, the "!" is kept
		// and its operand is handled by the recursion below.
		if (e instanceof UnaryExpression u && u.getOp().equals("!")) {
			Optional<BinaryExpression> value = setValue(u.getExpression(), "!=", states, ghosts);
			if (value.isPresent()) {
				return value.get();
			}
		}
		Optional<BinaryExpression> value = setValue(e, "==", states, ghosts);
		if (value.isPresent()) {
			return value.get();
		}
		for (int i = 0; i < e.getChildren().size(); i++) {
			e.setChild(i, rewriteToSetForm(e.getChildren().get(i), states, ghosts));
		}
		return e;
	}

	private static Optional<BinaryExpression> setValue(Expression e, String op, List<GhostState> states,
			List<GhostFunction> ghosts) {
		if (!(e instanceof FunctionInvocation invocation) || invocation.getArgs().size() != 1) {
			return Optional.empty();
		}
		// The set call reuses the state call's qualifier and the compared name is the simple state
		// name, e.g. "p.open(x)" in set "status" gives "p.status(x) == open".
		return setNameOf(invocation.getName(), states, ghosts)
				.map(setName -> new BinaryExpression(
						new FunctionInvocation(qualifiedLike(invocation.getName(), setName),
								List.of(invocation.getArgs().get(0).clone())),
						op, new Var(Utils.getSimpleName(invocation.getName()))));
	}

	// empty when it is a ghost, a state without a set, not a state of exactly one set,
	// or when its set has a synthetic name ("stateN")
	public static Optional<String> setNameOf(String state, List<GhostState> states, List<GhostFunction> ghosts) {
		// A name matching a ghost or a state without a parent is never rewritten.
		if (ghosts.stream().anyMatch(g -> g.matches(state))
				|| states.stream().anyMatch(s -> s.getParent() == null && s.matches(state))) {
			return Optional.empty();
		}
		List<String> setNames = states.stream()
				.filter(s -> s.getParent() != null && s.matches(state))
				.map(s -> s.getParent().getName())
				.distinct()
				.toList();
		// A state owned by two differently named sets yields two names and no rewrite.
		if (setNames.size() != 1 || setNames.get(0).matches("state[1-9][0-9]*")) {
			return Optional.empty();
		}
		// the set name must denote a single set (by qualified name)
		long setsWithName = states.stream().map(GhostState::getParent)
				.filter(p -> p != null && p.getName().equals(setNames.get(0)))
				.map(GhostFunction::getQualifiedName)
				.distinct()
				.count();
		// Sets sharing a simple name but with distinct qualified names count separately, so two
		// such sets give 2 and an empty result.
		return setsWithName == 1 ? Optional.of(setNames.get(0)) : Optional.empty();
	}

	/**
	 * A null name returns every state of the set; parents are compared by identity.
	 */
	private List<GhostState> statesOf(GhostFunction set, String name) {
		return states.stream()
				.filter(s -> s.getParent() == set && (name == null || s.getName().equals(name)))
				.toList();
	}

	// The name of the state, qualified with the same prefix as the set name.
	private static String qualifiedLike(String setName, String state) {
		// E.g. "a.b.set" with "open" gives "a.b.open"; an unqualified set name returns the state
		// unchanged.
		int dot = setName.lastIndexOf('.');
		return dot < 0 ? state : setName.substring(0, dot + 1) + state;
	}

	private boolean isStateOfAnotherSet(String name, GhostFunction stateSet) {
		return states.stream().anyMatch(s -> s.getName().equals(name) && s.getParent() != null
				&& s.getParent() != stateSet && s.getParent().getPrefix().equals(stateSet.getPrefix()));
	}
}
