/*
 * Turns refinement text into an Expression tree by recursive descent. next() scans one token at a
 * time and keeps the current token, its kind and its column in shared fields. Each parsing method
 * reads that current token and calls next() once it has consumed it, so every method starts and
 * ends with the following token already read. The binary precedence levels come from
 * BinaryExpression.PRECEDENCE, and every failure becomes a SyntaxError that names the column.
 */
package ixsara.rj_language;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.errors.SyntaxError;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.rj_language.ast.UnaryExpression;
import ixsara.rj_language.ast.Var;

/** Recursive descent with Java precedence; errors say where the text stops making sense. */
final class RefinementParser {

	/**
	 * The alternatives are tried in order: digits, then dotted names that may hold $ and #, then
	 * two-character operators ahead of one-character ones so that <= is not read as <, and finally
	 * any other single character, which becomes a kind-0 token that no rule accepts.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"(\\d+)|([\\w$#]+(?:\\.[\\w$#]+)*)|(&&|\\|\\||[=!<>]=|[-+*/%<>!(),])|(.)");
	private static final int NUMBER = 1, NAME = 2, SYMBOL = 3;

	private final String text;
	private final Matcher matcher;
	/**
	 * end is where the next scan begins, and start is the column of the current token. kind is one
	 * of the group numbers above, or 0. token is null once the text is used up.
	 */
	private int end, start, kind;
	private String token;

	RefinementParser(String text) {
		this.text = text;
		this.matcher = TOKEN.matcher(text);
	}

	/**
	 * The first token is read before descending. A leftover token afterwards, as in "a b", is
	 * reported as a missing operator.
	 */
	Expression parse() {
		next();
		Expression e = expression(0);
		if (token != null)
			throw error("an operator");
		return e;
	}

	/** Reads the next token; at the end, points just after the last non-blank character. */
	private void next() {
		int from = end;
		while (end < text.length() && Character.isWhitespace(text.charAt(end)))
			end++;
		if (end == text.length()) {
			token = null;
			start = from;
			kind = 0;
			return;
		}
		// lookingAt anchors the match at end without requiring the rest of the text to match.
		matcher.region(end, text.length()).lookingAt();
		start = end;
		end = matcher.end();
		token = matcher.group();
		// The kind comes from whichever group matched. A stray ';' or a lone '.' falls to the last
		// group and gets kind 0.
		kind = matcher.group(NUMBER) != null ? NUMBER : matcher.group(NAME) != null ? NAME
				: matcher.group(SYMBOL) != null ? SYMBOL : 0;
	}

	private boolean is(String symbol) {
		return kind == SYMBOL && token.equals(symbol);
	}

	private void expect(String symbol, String expected) {
		if (!is(symbol))
			throw error(expected);
		next();
	}

	/**
	 * Level i handles the operators in PRECEDENCE.get(i) and takes its operands from level i + 1.
	 * The loop makes a - b - c group as (a - b) - c. Past the last level, parsing passes to unary.
	 */
	private Expression expression(int level) {
		if (level == BinaryExpression.PRECEDENCE.size())
			return unary();
		Expression left = expression(level + 1);
		while (kind == SYMBOL && BinaryExpression.PRECEDENCE.get(level).contains(token)) {
			String op = token;
			next();
			left = new BinaryExpression(left, op, expression(level + 1));
		}
		return left;
	}

	private Expression unary() {
		// Unary operators recurse, so !!a and - -a nest. A minus directly before digits is folded
		// into the literal instead.
		if (!is("!") && !is("-"))
			return primary();
		String op = token;
		next();
		// "-5" is a literal, so that Integer.MIN_VALUE can be written
		return op.equals("-") && kind == NUMBER ? literal("-") : new UnaryExpression(op, unary());
	}

	/**
	 * Accepts a number, a parenthesised expression, true or false, a plain name as a variable, or
	 * name(args), which is passed to Predicate.invocation.
	 */
	private Expression primary() {
		if (kind == NUMBER)
			return literal("");
		if (is("(")) {
			next();
			Expression e = expression(0);
			expect(")", Code.of(")"));
			return e;
		}
		if (kind != NAME)
			throw error("an expression");
		String name = token;
		next();
		if (name.equals("true") || name.equals("false"))
			return new LiteralBoolean(name.equals("true"));
		if (!is("("))
			return new Var(name);
		next();
		List<Expression> args = new ArrayList<>();
		// An empty argument list is accepted only as (). advance consumes each comma inside the
		// loop condition, which then continues the loop.
		if (!is(")"))
			do
				args.add(expression(0));
			while (is(",") && advance());
		expect(")", Code.of(",") + " or " + Code.of(")"));
		return Predicate.invocation(name, args);
	}

	private boolean advance() {
		next();
		return true;
	}

	/**
	 * Sign and digits are parsed together. "-2147483648" fits an int, but "2147483648" alone does
	 * not and is reported as not an int value.
	 */
	private Expression literal(String sign) {
		try {
			LiteralInt literal = new LiteralInt(Integer.parseInt(sign + token));
			next();
			return literal;
		} catch (NumberFormatException e) {
			throw error("an int value");
		}
	}

	/**
	 * The column is start + 1, one-based. At the end of the text the message says end of
	 * refinement instead of naming a found token.
	 */
	private SyntaxError error(String expected) {
		return new SyntaxError(String.format("Could not parse %s: expected %s at column %d (%s)", Code.of(text),
				expected, start + 1, token == null ? "end of refinement" : "found " + Code.of(token)), null);
	}
}
