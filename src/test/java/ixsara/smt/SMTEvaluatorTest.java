/*
 * Checks the SMT-backed evaluator over a context holding one unrefined int x: proving and refuting
 * implications, finding counterexample models, and rejecting unknown names and non-boolean
 * refinements.
 */
package ixsara.smt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ixsara.processor.context.Context;
import ixsara.processor.context.ContextHistory;
import ixsara.rj_language.Predicate;

class SMTEvaluatorTest {

	private static SMTEvaluator evaluator() {
		Context context = new Context(new ContextHistory());
		context.enterContext();
		context.addVarToContext("x", new spoon.Launcher().getFactory().Type().integerPrimitiveType(), new Predicate(),
				null);
		return new SMTEvaluator(context);
	}

	@Test
	void provesAndRefutesImplications() {
		SMTEvaluator smt = evaluator();
		assertTrue(smt.implies(Predicate.parse("x > 5"), Predicate.parse("x > 3")));
		assertFalse(smt.implies(Predicate.parse("x > 3"), Predicate.parse("x > 5")));
		// x > 3 && !(x > 5) is satisfiable, so a model exists; its value comes back as a string,
		// which the test parses and checks against the range rather than a fixed number.
		Counterexample c = smt.model(Predicate.parse("x > 3 && !(x > 5)")).orElseThrow();
		assertEquals("x", c.assignments().get(0).first());
		int x = Integer.parseInt(c.assignments().get(0).second());
		assertTrue(x > 3 && x <= 5);
		// An unsatisfiable predicate yields no model.
		assertTrue(smt.model(Predicate.parse("x > 3 && x < 2")).isEmpty());
	}

	@Test
	void rejectsUnknownNamesAndNonBooleans() {
		SMTEvaluator smt = evaluator();
		// zzz is not in the context, and x + 1 is an int rather than a predicate.
		assertThrows(ixsara.diagnostics.errors.NotFoundError.class, () -> smt.typeCheck(Predicate.parse("zzz > 0")));
		assertThrows(ixsara.diagnostics.errors.InvalidRefinementError.class, () -> smt.typeCheck(Predicate.parse("x + 1")));
	}
}
