/*
 * A binary operator node whose two children are its operands in source order, with the operator as
 * the label that equality compares. In PRECEDENCE, the list index serves as both the parser's
 * descent level and the formatter's rank.
 */
package ixsara.rj_language.ast;

import java.util.List;

public class BinaryExpression extends Expression {

	/** Operators from the loosest to the tightest, shared by the parser and the formatter. */
	public static final List<List<String>> PRECEDENCE = List.of(List.of("||"), List.of("&&"), List.of("==", "!="),
			List.of("<", "<=", ">", ">="), List.of("+", "-"), List.of("*", "/", "%"));

	private final String operator;

	public BinaryExpression(Expression first, String operator, Expression second) {
		super(first, second);
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	public Expression getFirstOperand() {
		return getChildren().get(0);
	}

	public Expression getSecondOperand() {
		return getChildren().get(1);
	}

	@Override
	protected Object label() {
		return operator;
	}

	/**
	 * Rebuilds the node with the same operator over the first two given children.
	 */
	@Override
	protected Expression with(List<Expression> c) {
		return new BinaryExpression(c.get(0), operator, c.get(1));
	}
}
