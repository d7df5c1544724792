package ixsara.smt;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Params;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.Context;
import ixsara.rj_language.Predicate;

/**
 * Answers questions about refinements with Z3. Each question gets its own Z3 context, closed afterwards, so
 * native memory does not pile up over a run and no declarations leak between questions.
 */
public class SMTEvaluator {

	/** Milliseconds; a query that takes longer counts as unknown rather than stalling the editor. */
	private static final int TIMEOUT = 5000;

	/**
	 * The program's context, shared across questions; each question gets a fresh Translator over
	 * it.
	 */
	private final Context context;

	public SMTEvaluator(Context context) {
		this.context = context;
	}

	/** Valid when premise && !conclusion is unsat; unknown does not prove anything. */
	public boolean implies(Predicate premise, Predicate conclusion) throws LJError {
		// Unsat means no assignment makes the premise true and the conclusion false. A timeout
		// gives unknown, and so false.
		return ask(t -> t.z3().mkAnd(t.bool(premise), t.z3().mkNot(t.bool(conclusion))),
				(t, s) -> s.check() == Status.UNSATISFIABLE);
	}

	/** Unknown counts as satisfiable: only a proof of unsat may rule a case out. */
	public boolean satisfiable(Predicate p) throws LJError {
		return ask(t -> t.bool(p), (t, s) -> s.check() != Status.UNSATISFIABLE);
	}

	public Optional<Counterexample> model(Predicate p) throws LJError {
		// Values become strings while the Z3 context is still open, so the Counterexample outlives
		// it. Unknown or unsat gives empty.
		return ask(t -> t.bool(p), (t, s) -> s.check() == Status.SATISFIABLE ? Optional.of(t.values(s.getModel()))
				: Optional.<Counterexample>empty());
	}

	/** Only translates, so undeclared names, bad arguments and non-boolean refinements surface early. */
	public void typeCheck(Predicate p) throws LJError {
		// No solver is made, so only translation errors can surface.
		try (com.microsoft.z3.Context z3 = new com.microsoft.z3.Context()) {
			new Translator(z3, context).bool(p);
		}
	}

	private <T> T ask(Function<Translator, BoolExpr> query, BiFunction<Translator, Solver, T> answer) {
		try (com.microsoft.z3.Context z3 = new com.microsoft.z3.Context()) {
			Translator t = new Translator(z3, context);
			Solver solver = z3.mkSolver();
			Params params = z3.mkParams();
			// Z3 reads this timeout in milliseconds.
			params.add("timeout", TIMEOUT);
			solver.setParameters(params);
			solver.add(query.apply(t));
			// The answer runs inside the try, because the solver and its model belong to the
			// context closed on leaving it.
			return answer.apply(t, solver);
		}
	}
}
