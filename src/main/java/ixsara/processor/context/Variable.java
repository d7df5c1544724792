package ixsara.processor.context;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * A variable of the code: a parameter, a local, a field or {@code this}. Its refinement is the
 * declared one over its own name; what is known after each write lives in its instances.
 */
public class Variable extends RefinedVariable {

	public Variable(String name, CtTypeReference<?> type, Predicate refinement) {
		// The declared refinement serves as both the current and the main one at first.
		super(name, type, refinement, refinement);
	}
}
