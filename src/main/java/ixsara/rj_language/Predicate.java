package ixsara.rj_language;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ixsara.diagnostics.errors.SyntaxError;
import ixsara.processor.context.GhostState;
import ixsara.rj_language.ast.AliasInvocation;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.rj_language.ast.UnaryExpression;
import ixsara.rj_language.ast.Var;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.utils.Utils;

/**
 * A refinement. Equal by value, because states holding predicates are kept in sets and maps. Every
 * operation returns a new predicate and leaves this one untouched.
 */
public class Predicate {

	private final Expression expression;

	/** The unconstrained refinement. */
	public Predicate() {
		this(new LiteralBoolean(true));
	}

	public Predicate(Expression expression) {
		this.expression = expression;
	}

	/** The error has no position: the caller knows where the refinement was written. */
	public static Predicate parse(String refinement) throws SyntaxError {
		return new Predicate(new RefinementParser(refinement).parse());
	}

	public Expression getExpression() {
		return expression;
	}

	public List<String> getVariableNames() {
		List<String> names = new ArrayList<>();
		expression.getVariableNames(names);
		return names;
	}

	public boolean isBooleanTrue() {
		return expression.isBooleanTrue();
	}

	public Predicate substituteVariable(String from, String to) {
		return new Predicate(expression.substitute(new Var(from), new Var(to)));
	}

	/** {@code old(current)} becomes {@code previous}: the instance the object had before the change. */
	public Predicate changeOldMentions(String previous, String current) {
		// Only old applied to exactly current is replaced; every such mention becomes the variable
		// previous.
		return new Predicate(expression.substitute(new FunctionInvocation("old", List.of(new Var(current))),
				new Var(previous)));
	}

	public List<GhostState> getStateInvocations(List<GhostState> states) {
		Set<String> invoked = new HashSet<>();
		collectInvoked(expression, invoked);
		// Results follow the order of states, each state at most once.
		return states.stream().filter(s -> invoked.stream().anyMatch(s::matches)).distinct().toList();
	}

	private static void collectInvoked(Expression e, Set<String> out) {
		// Nested invocations are collected too, including those inside arguments.
		if (e instanceof FunctionInvocation f)
			out.add(f.getName());
		e.getChildren().forEach(c -> collectInvoked(c, out));
	}

	public Predicate negate() {
		// No simplification: negating twice gives a predicate that is not equal to the original.
		return new Predicate(new UnaryExpression("!", expression));
	}

	public static Predicate createVar(String name) {
		return new Predicate(new Var(name));
	}

	public static Predicate createEquals(Predicate left, Predicate right) {
		return createOperation(left, "==", right);
	}

	/** Drops a {@code true} side, so facts built by folding from true stay readable. */
	public static Predicate createConjunction(Predicate left, Predicate right) {
		// With a true side, the other predicate itself is returned, not a copy.
		return left.isBooleanTrue() ? right : right.isBooleanTrue() ? left : createOperation(left, "&&", right);
	}

	/** Drops a {@code false} side, for the same reason as {@link #createConjunction}. */
	public static Predicate createDisjunction(Predicate left, Predicate right) {
		// Only a literal false counts; an expression that merely evaluates to false is kept.
		return isFalse(left) ? right : isFalse(right) ? left : createOperation(left, "||", right);
	}

	private static boolean isFalse(Predicate p) {
		return p.expression instanceof LiteralBoolean b && !b.getValue();
	}

	/** Throws IllegalArgumentException for a type or value that has no literal here. */
	public static Predicate createLit(String value, String type) {
		return new Predicate(switch (type) {
		// Long, short and byte are parsed as int. Text that is not an int, or a value out of int
		// range, throws NumberFormatException, a kind of IllegalArgumentException.
		case "int", "java.lang.Integer", "long", "short", "byte" -> new LiteralInt(Integer.parseInt(value));
		case "boolean", "java.lang.Boolean" -> switch (value) {
			// Only exact lowercase "true" and "false" reach parseBoolean.
			case "true", "false" -> new LiteralBoolean(Boolean.parseBoolean(value));
			default -> throw new IllegalArgumentException("Not a boolean: " + value);
			};
		default -> throw new IllegalArgumentException("No literals of type " + type);
		});
	}

	public static Predicate createOperation(Predicate left, String op, Predicate right) {
		return new Predicate(new BinaryExpression(left.expression, op, right.expression));
	}

	/** Aliases are capitalized, ghosts and states are not; qualified names are judged by their last part. */
	static Expression invocation(String name, List<Expression> args) {
		// "Open" and "a.b.Open" become aliases; "open" becomes a function invocation.
		return Character.isUpperCase(Utils.getSimpleName(name).charAt(0)) ? new AliasInvocation(name, args)
				: new FunctionInvocation(name, args);
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash both use only the expression, so structurally equal predicates meet in
		// sets and maps.
		return o instanceof Predicate p && expression.equals(p.expression);
	}

	@Override
	public int hashCode() {
		return expression.hashCode();
	}

	@Override
	public String toString() {
		return ExpressionFormatter.format(this);
	}
}
