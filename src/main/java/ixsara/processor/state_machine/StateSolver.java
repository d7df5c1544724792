package ixsara.processor.state_machine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import ixsara.diagnostics.errors.LJError;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.rj_language.Predicate;
import ixsara.smt.Counterexample;
import ixsara.smt.SMTEvaluator;

import spoon.reflect.cu.SourcePosition;

/**
 * The typestate questions, each asked under everything the context knows at the call, and with any solver error
 * placed at the call being checked (the solver itself knows no positions).
 */
public class StateSolver {

	private final TypeChecker tc;
	private final SourcePosition pos;

	public StateSolver(TypeChecker tc, SourcePosition pos) {
		this.tc = tc;
		this.pos = pos;
	}

	public boolean implies(Predicate premise, Predicate conclusion) throws LJError {
		// Only the premise gets the context's facts; the conclusion is checked as given.
		return ask(s -> s.implies(known(premise), conclusion));
	}

	public boolean compatible(Predicate a, Predicate b) throws LJError {
		return ask(s -> s.satisfiable(Predicate.createConjunction(known(a), b)));
	}

	public Optional<Counterexample> witness(Predicate known, Predicate goal) throws LJError {
		return ask(s -> s.model(Predicate.createConjunction(known(known), goal)));
	}

	/** The candidates (over {@code this}) that {@code variable} may be in, in candidate order. */
	public Set<State> possibleStates(List<State> candidates, Predicate known, String variable) throws LJError {
		// Facts are read once for all candidates. Each candidate is asked separately with this
		// renamed, so several may be possible.
		Predicate base = known(known);
		return ask(s -> {
			Set<State> possible = new LinkedHashSet<>();
			for (State state : candidates)
				if (s.satisfiable(Predicate.createConjunction(base, state.predicate().substituteVariable("this", variable))))
					possible.add(state);
			return possible;
		});
	}

	private Predicate known(Predicate p) {
		return Predicate.createConjunction(tc.getContext().facts(), p);
	}

	private <T> T ask(Function<SMTEvaluator, T> query) {
		try {
			// A fresh evaluator per question, over the context as it is now.
			return query.apply(new SMTEvaluator(tc.getContext()));
		} catch (LJError e) {
			// The same error is rethrown, now carrying the call's position.
			e.at(pos);
			throw e;
		}
	}
}
