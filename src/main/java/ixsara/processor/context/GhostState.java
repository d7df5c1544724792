package ixsara.processor.context;

import java.util.List;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * A state of a state set: a boolean ghost that holds when its set has the state's index.
 */
public class GhostState extends GhostFunction {

	/**
	 * The state set this state belongs to; callers compare it with ==.
	 */
	private final GhostFunction parent;
	private final Predicate refinement;

	public GhostState(String name, String prefix, List<CtTypeReference<?>> parametersTypes,
			CtTypeReference<?> returnType, GhostFunction parent, Predicate refinement) {
		// A state is itself a ghost, so name matching and qualified names work the same for
		// states.
		super(name, prefix, parametersTypes, returnType);
		this.parent = parent;
		this.refinement = refinement;
	}

	public GhostFunction getParent() {
		return parent;
	}

	/** Over {@code this}, e.g. {@code Door.status(this) == 1}. */
	public Predicate getRefinement() {
		return refinement;
	}
}
