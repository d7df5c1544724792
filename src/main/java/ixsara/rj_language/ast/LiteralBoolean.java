/*
 * A boolean constant with no children. Its value is the label, so two true nodes compare equal.
 */
package ixsara.rj_language.ast;

import java.util.List;

public class LiteralBoolean extends Expression {

	private final boolean value;

	public LiteralBoolean(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	protected Object label() {
		return value;
	}

	@Override
	protected Expression with(List<Expression> c) {
		return new LiteralBoolean(value);
	}
}
