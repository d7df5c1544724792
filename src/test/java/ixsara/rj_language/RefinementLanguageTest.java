/*
 * Checks the refinement-language parser and printer, the display formatting of instance and
 * generated names, and the step-by-step simplification of verification-condition chains. Printing
 * adds parentheses only where precedence or grouping needs them, and parse errors give the column
 * and what was found there. The formatting test records a static field display name and clears it
 * right after, since FieldDisplayNames is shared through static methods.
 */
package ixsara.rj_language;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import ixsara.diagnostics.errors.SyntaxError;
import ixsara.processor.VCImplication;
import ixsara.rj_language.ast.AliasInvocation;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.formatter.*;
import ixsara.rj_language.opt.*;

class RefinementLanguageTest {

	@Test
	void parsesAndPrintsByPrecedence() {
		// Each string already has minimal parentheses, so printing must return it unchanged.
		for (String s : List.of("a - (b - c)", "a * (b + c) > 0 && !(x || y)", "-5 + -x * -(-2)", "!f(_) || g(a, 1) == 0"))
			assertEquals(s, Predicate.parse(s).toString());
		assertEquals("(a + b) * c == d", Predicate.parse("((a + b)) * c == (d)").toString());
		// The parentheses around b + c are dropped, while those in a - (b - c) above are kept,
		// since removing them there would change the value.
		assertEquals("a + b + c", Predicate.parse("a + (b + c)").toString());
		// The class qualifier of a ghost call is dropped when printing.
		assertEquals("status(this) == 0", Predicate.parse("Door.status(this) == 0").toString());
		// Percentage(_) parses as an alias call and Door.open(this) as a function call.
		assertInstanceOf(AliasInvocation.class, Predicate.parse("Percentage(_)").getExpression());
		assertInstanceOf(FunctionInvocation.class, Predicate.parse("Door.open(this)").getExpression());
		// Redundant parentheses do not affect equality of parsed predicates.
		assertEquals(Predicate.parse("x == 1"), Predicate.parse("(x) == 1"));
		assertEquals("Could not parse `_ > `: expected an expression at column 4 (end of refinement)",
				assertThrows(SyntaxError.class, () -> Predicate.parse("_ > ")).getMessage());
		assertEquals("Could not parse `f(a b)`: expected `,` or `)` at column 5 (found `b`)",
				assertThrows(SyntaxError.class, () -> Predicate.parse("f(a b)")).getMessage());
	}

	@Test
	void formatsInstancesAndClashingNames() {
		FieldDisplayNames.recordWriteReceiver("count#5", "c");
		// count#5 was recorded as written through c, so it prints as c.count; Shop.stock loses its
		// class, and #ret_7 prints as ret.
		assertEquals("stock < c.count + ret", Predicate.parse("Shop.stock < count#5 + #ret_7").toString());
		FieldDisplayNames.clear();
		// counterOf gives the trailing counter of a generated name, 7 for #ret_7, and -1 for a
		// plain name such as x.
		assertEquals(7, VariableFormatter.counterOf("#ret_7"));
		assertEquals(-1, VariableFormatter.counterOf("x"));
		// x#1 and x#2 are instances of x and are shown with the lines the lambda gives, 3 and 5,
		// while plain x stays x.
		DisplayNames names = DisplayNames.of(List.of("x"), List.of("x#1", "x#2"), n -> n.equals("x#1") ? 3 : 5);
		assertEquals("x@3 < x@5 + x", ExpressionFormatter.format(Predicate.parse("x#1 < x#2 + x").getExpression(), names));
	}

	@Test
	void simplifiesStepByStep() {
		// A three-link chain: #ret_1 bound to y + 1, then y unrefined, then the goal #ret_1 > 0 &&
		// true.
		VCImplication chain = new VCImplication("#ret_1", null, Predicate.parse("#ret_1 == y + 1"));
		chain.setNext(new VCImplication("y", null, new Predicate()));
		chain.getNext().setNext(new VCImplication(Predicate.parse("#ret_1 > 0 && true")));
		// The result links back through the substitution step to the original, so a third
		// getOrigin reaches null.
		VCSimplificationResult result = VCSimplificationUtils.simplify(chain);
		assertEquals("true facts dropped", result.getSimplification());
		assertEquals("generated variables equal to a value substituted", result.getOrigin().getSimplification());
		assertSame(chain, result.getOriginal().getImplication());
		assertNull(result.getOrigin().getOrigin().getOrigin());
		assertFalse(result.getImplication().hasBinder());
		// Substituting y + 1 for #ret_1 and dropping true leaves y + 1 > 0 with no binder.
		assertEquals("y + 1 > 0", result.getImplication().toPredicate().toString());
		// The input chain stays unchanged and still prints in full, with #ret_1 shown as ret.
		assertEquals("ret == y + 1 && ret > 0 && true", chain.toPredicate().toString());
	}
}
