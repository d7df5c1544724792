/*
 * An integer constant with no children, possibly negative from a parsed "-5". Its value is its
 * label.
 */
package ixsara.rj_language.ast;

import java.util.List;

public class LiteralInt extends Expression {

	private final int value;

	public LiteralInt(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected Object label() {
		return value;
	}

	@Override
	protected Expression with(List<Expression> c) {
		return new LiteralInt(value);
	}
}
