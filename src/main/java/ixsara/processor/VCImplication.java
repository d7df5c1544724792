package ixsara.processor;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * The facts behind a check as a chain "for all x: T with r(x), ... : found": kept as a chain, not a
 * single predicate, so an error can show each variable with its type and refinement.
 */
public class VCImplication {

	private final String name;
	private final CtTypeReference<?> type;
	private final Predicate refinement;
	/**
	 * Not final, because setNext relinks the chain.
	 */
	private VCImplication next;

	public VCImplication(String name, CtTypeReference<?> type, Predicate refinement) {
		this.name = name;
		this.type = type;
		this.refinement = refinement;
	}

	/** The last node: facts without a variable of their own. */
	public VCImplication(Predicate refinement) {
		this(null, null, refinement);
	}

	/**
	 * The last node of a chain has no binder.
	 */
	public boolean hasBinder() {
		return name != null;
	}

	public String getName() {
		return name;
	}

	public CtTypeReference<?> getType() {
		return type;
	}

	public Predicate getRefinement() {
		return refinement;
	}

	public VCImplication getNext() {
		return next;
	}

	public void setNext(VCImplication next) {
		this.next = next;
	}

	/** Copies the whole chain, so a simplification can relink it without touching the original. */
	@Override
	public VCImplication clone() {
		VCImplication copy = new VCImplication(name, type, refinement);
		// Recursive copy of every node. Types and predicates are shared, not copied.
		copy.next = next == null ? null : next.clone();
		return copy;
	}

	public Predicate toPredicate() {
		// A chain r1, r2, r3 gives r1 && (r2 && r3); names and types are dropped.
		return next == null ? refinement : Predicate.createConjunction(refinement, next.toPredicate());
	}
}
