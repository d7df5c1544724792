/*
 * A prefix operator over a single child, which the parser builds for ! and -. The operator is the
 * label, so !a and -a differ.
 */
package ixsara.rj_language.ast;

import java.util.List;

public class UnaryExpression extends Expression {

	private final String op;

	public UnaryExpression(String op, Expression expression) {
		super(expression);
		this.op = op;
	}

	public String getOp() {
		return op;
	}

	public Expression getExpression() {
		return getChildren().get(0);
	}

	@Override
	protected Object label() {
		return op;
	}

	@Override
	protected Expression with(List<Expression> c) {
		return new UnaryExpression(op, c.get(0));
	}
}
