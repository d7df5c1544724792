package ixsara.rj_language.ast;

import java.util.List;

/** A call by name; its arguments are the children, so rewriting them rewrites the call. */
public abstract class Invocation extends Expression {

	/**
	 * The label, so two calls are equal only when class, name and arguments all match.
	 */
	private final String name;

	protected Invocation(String name, List<Expression> args) {
		super(args);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Expression> getArgs() {
		return getChildren();
	}

	@Override
	protected Object label() {
		return name;
	}
}
