/*
 * A variable reference with no children. Its name is its label, so substitute matches variables by
 * name.
 */
package ixsara.rj_language.ast;

import java.util.List;

public class Var extends Expression {

	private final String name;

	public Var(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	protected Object label() {
		return name;
	}

	@Override
	protected Expression with(List<Expression> c) {
		return new Var(name);
	}
}
