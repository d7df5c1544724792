package ixsara.processor.context;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * Anything the verifier knows a refinement of: a variable, one of its instances or a function.
 */
public abstract class Refined {

	private final String name;
	private final CtTypeReference<?> type;
	private Predicate refinement;

	protected Refined(String name, CtTypeReference<?> type, Predicate refinement) {
		this.name = name;
		this.type = type;
		// A null refinement becomes a new empty predicate. setRefinement has no such guard.
		this.refinement = refinement == null ? new Predicate() : refinement;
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

	public void setRefinement(Predicate refinement) {
		this.refinement = refinement;
	}

	@Override
	public String toString() {
		return name + ": " + refinement;
	}
}
