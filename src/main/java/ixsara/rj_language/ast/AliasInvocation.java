package ixsara.rj_language.ast;

import java.util.List;

/** A call of a {@code @RefinementAlias}, told apart from ghosts by its capital initial. */
public class AliasInvocation extends Invocation {

	public AliasInvocation(String name, List<Expression> args) {
		super(name, args);
	}

	/**
	 * Keeps the name, so clone and substitute yield an alias call again.
	 */
	@Override
	protected Expression with(List<Expression> c) {
		return new AliasInvocation(getName(), c);
	}
}
