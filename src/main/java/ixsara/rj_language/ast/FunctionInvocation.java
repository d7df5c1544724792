package ixsara.rj_language.ast;

import java.util.List;

/** A call of a ghost, a state or a builtin such as {@code old}. */
public class FunctionInvocation extends Invocation {

	public FunctionInvocation(String name, List<Expression> args) {
		super(name, args);
	}

	/**
	 * Same name, new arguments, so a copy stays a function call.
	 */
	@Override
	protected Expression with(List<Expression> c) {
		return new FunctionInvocation(getName(), c);
	}
}
