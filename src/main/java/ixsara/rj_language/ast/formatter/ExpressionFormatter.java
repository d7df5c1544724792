package ixsara.rj_language.ast.formatter;

import java.util.List;
import java.util.stream.Collectors;

import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.Invocation;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.rj_language.ast.UnaryExpression;
import ixsara.rj_language.ast.Var;
import ixsara.utils.Utils;

/**
 * Prints refinements as a user would write them: only the parentheses precedence needs, simple
 * function names and display names of variables.
 */
public final class ExpressionFormatter {

	/** Operators whose right operand may drop parentheses when it uses the same operator. */
	private static final List<String> ASSOCIATIVE = List.of("+", "*", "&&", "||");
	/**
	 * Binary levels take ranks 0 to UNARY - 1 in PRECEDENCE order, then come UNARY and ATOM. A
	 * higher rank binds tighter.
	 */
	private static final int UNARY = BinaryExpression.PRECEDENCE.size(), ATOM = UNARY + 1;

	private ExpressionFormatter() {
	}

	public static String format(Predicate predicate) {
		return format(predicate.getExpression(), null);
	}

	/** Without names, variables are shown by {@link VariableFormatter#format(String)}. */
	public static String format(Expression e, DisplayNames names) {
		if (e instanceof Var v)
			return names == null ? VariableFormatter.format(v.getName()) : names.get(v.getName());
		if (e instanceof LiteralInt i)
			return Integer.toString(i.getValue());
		if (e instanceof LiteralBoolean b)
			return Boolean.toString(b.getValue());
		if (e instanceof Invocation c)
			return Utils.getSimpleName(c.getName())
					+ c.getArgs().stream().map(a -> format(a, names)).collect(Collectors.joining(", ", "(", ")"));
		if (e instanceof UnaryExpression u)
			return u.getOp() + operand(u.getExpression(), rank(u.getExpression()) < ATOM, names);
		BinaryExpression b = (BinaryExpression) e;
		int rank = rank(b);
		Expression right = b.getSecondOperand();
		boolean sameOperator = right instanceof BinaryExpression r && r.getOperator().equals(b.getOperator());
		// The left operand needs parentheses only when looser, since parsing is left-associative.
		// The right one also needs them at equal rank, unless it repeats an associative operator:
		// a - (b - c) keeps them, a + (b + c) prints as a + b + c, and a + (b - c) keeps them.
		return operand(b.getFirstOperand(), rank(b.getFirstOperand()) < rank, names) + " " + b.getOperator() + " "
				+ operand(right, rank(right) < rank
						|| rank(right) == rank && !(sameOperator && ASSOCIATIVE.contains(b.getOperator())), names);
	}

	private static String operand(Expression e, boolean parenthesize, DisplayNames names) {
		return parenthesize ? "(" + format(e, names) + ")" : format(e, names);
	}

	/** Binds tighter the higher; a negative literal reads like a unary minus. */
	private static int rank(Expression e) {
		if (e instanceof BinaryExpression b) {
			for (int i = 0; i < UNARY; i++)
				if (BinaryExpression.PRECEDENCE.get(i).contains(b.getOperator()))
					return i;
			// An operator outside PRECEDENCE ranks loosest, so it is always parenthesized as an
			// operand.
			return -1;
		}
		return e instanceof UnaryExpression || e instanceof LiteralInt i && i.getValue() < 0 ? UNARY : ATOM;
	}
}
