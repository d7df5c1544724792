/*
 * Picks an error category for a state mismatch from how much the receiver's current states and the
 * found predicate reveal. When neither narrows anything, checkedElsewhere tests whether the found
 * predicate gives a state to the receiver or an object proven equal to it, which suppresses
 * UNKNOWN.
 */
package ixsara.processor.state_machine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.GhostState;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.Var;

public final class StateErrorCategories {

	private StateErrorCategories() {}

	public static Optional<ErrorCategory> categorize(StateMachine machine, Set<State> current, Predicate found,
			boolean checkedElsewhere, List<GhostState> ghostStates) {
		List<GhostState> states = stateGhosts(ghostStates);
		if (nothingMentioned(machine, current, found, states)) {
			return checkedElsewhere ? Optional.empty() : Optional.of(ErrorCategory.UNKNOWN);
		}
		if (current.size() == 1)
			return Optional.of(ErrorCategory.OUT_OF_ORDER);
		// Counts distinct parents of state-set ghosts, so no ghosts gives false, and an empty
		// current set gets no category.
		boolean oneStateSet = states.stream().map(GhostState::getParent).distinct().count() == 1;
		if (current.size() > 1 && oneStateSet)
			return Optional.of(ErrorCategory.PATH_DEPENDENT_STATE);
		return Optional.empty();
	}

	public static boolean checkedElsewhere(StateMachine machine, Set<State> current, Predicate found,
			Supplier<Predicate> shownFound, String instance, List<GhostState> ghostStates,
			StateSolver solver) throws LJError {
		List<GhostState> states = stateGhosts(ghostStates);
		if (!nothingMentioned(machine, current, found, states))
			return false;
		Predicate shown = shownFound.get();
		Predicate receiver = Predicate.createVar(instance);
		// Only variables passed directly to a state invocation count; the receiver qualifies at
		// once, another object only when the solver proves it equals the receiver.
		for (String object : objectsWithState(shown.getExpression(), states, new LinkedHashSet<>())) {
			if (!object.equals(instance)
					&& !solver.implies(shown, Predicate.createEquals(Predicate.createVar(object), receiver)))
				continue;
			return true;
		}
		return false;
	}

	private static Set<String> objectsWithState(Expression expression, List<GhostState> states, Set<String> objects) {
		if (expression instanceof FunctionInvocation invocation
				&& states.stream().anyMatch(g -> g.matches(invocation.getName()))) {
			invocation.getArgs().stream()
					.filter(Var.class::isInstance)
					.map(v -> ((Var) v).getName())
					.forEach(objects::add);
		}
		// Children are visited even below a matching invocation, so nested state invocations are
		// collected too.
		expression.getChildren().forEach(child -> objectsWithState(child, states, objects));
		return objects;
	}

	private static boolean nothingMentioned(StateMachine machine, Set<State> current, Predicate found,
			List<GhostState> states) {
		// Nothing is mentioned when the receiver may be in every state and the found predicate
		// invokes no state.
		return current.size() == machine.states().size()
				&& found.getStateInvocations(states).isEmpty();
	}

	private static List<GhostState> stateGhosts(List<GhostState> ghostStates) {
		return ghostStates.stream()
				.filter(g -> g.getParent() != null)
				.toList();
	}
}
