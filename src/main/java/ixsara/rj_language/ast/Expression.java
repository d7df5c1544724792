package ixsara.rj_language.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ixsara.rj_language.ast.formatter.ExpressionFormatter;

/**
 * A node of a refinement. Children live in one list here, so copying, comparing and rewriting are
 * written once; subclasses only add their label (operator, name or value).
 */
public abstract class Expression {

	/**
	 * The constructor copies into this list, so it stays mutable for setChild even when built from
	 * the unmodifiable lists that clone and substitute pass.
	 */
	private final List<Expression> children = new ArrayList<>();

	protected Expression(List<Expression> children) {
		this.children.addAll(children);
	}

	protected Expression(Expression... children) {
		this(Arrays.asList(children));
	}

	/** What tells apart two nodes of the same kind with equal children. */
	protected abstract Object label();

	/** A node of the same kind and label over the given children. */
	protected abstract Expression with(List<Expression> children);

	/** Live: callers rewrite trees in place through {@link #setChild}. */
	public List<Expression> getChildren() {
		return children;
	}

	public void setChild(int index, Expression child) {
		children.set(index, child);
	}

	@Override
	public Expression clone() {
		// A deep copy, so setChild on the copy never reaches the original.
		return with(children.stream().map(Expression::clone).toList());
	}

	/** A new tree: the original stays untouched, since predicates share expressions. */
	public Expression substitute(Expression from, Expression to) {
		// Matches by equals, so every structurally equal subtree is replaced, each with its own
		// clone. A replaced subtree is not searched further.
		return equals(from) ? to.clone() : with(children.stream().map(c -> c.substitute(from, to)).toList());
	}

	public void getVariableNames(List<String> out) {
		// Appends in preorder and keeps duplicates; out is not cleared first.
		if (this instanceof Var v)
			out.add(v.getName());
		children.forEach(c -> c.getVariableNames(out));
	}

	public boolean isBooleanTrue() {
		return this instanceof LiteralBoolean b && b.getValue();
	}

	/**
	 * Flattens nested && left to right: a && (b && c) gives [a, b, c]. Any other node gives itself
	 * alone.
	 */
	public List<Expression> getConjuncts() {
		List<Expression> conjuncts = new ArrayList<>();
		if (this instanceof BinaryExpression b && b.getOperator().equals("&&")) {
			conjuncts.addAll(b.getFirstOperand().getConjuncts());
			conjuncts.addAll(b.getSecondOperand().getConjuncts());
		} else
			conjuncts.add(this);
		return conjuncts;
	}

	public String toDisplayString() {
		return ExpressionFormatter.format(this, null);
	}

	@Override
	public String toString() {
		return toDisplayString();
	}

	@Override
	public boolean equals(Object o) {
		// The class must match too, so an alias call and a function call with the same name and
		// arguments differ.
		return o instanceof Expression e && e.getClass() == getClass() && label().equals(e.label())
				&& children.equals(e.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), label(), children);
	}
}
