/*
 * One variant of a refined method's call, guarded by a condition on any call, on the arguments or
 * on the result, with effects asked per refinement and current state.
 */
package ixsara.processor.state_machine;

import java.util.Set;

import ixsara.processor.context.RefinedFunction;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.UnaryExpression;

public record CallVariant(RefinedFunction method, Kind kind, Predicate condition, Effects effects) {

	public enum Kind {
		ANY, ARGUMENTS, RESULT
	}

	public enum Entry {
		HOLDS, FAILS, UNDECIDED
	}

	public interface Effects {

		int refinements();

		boolean changesState(int refinement);

		Entry entry(int refinement, State at);

		Set<State> after(int refinement, State at);
	}

	/**
	 * Only the condition's top expression is checked.
	 */
	public boolean negatedResult() {
		return kind == Kind.RESULT && condition.getExpression() instanceof UnaryExpression;
	}
}
