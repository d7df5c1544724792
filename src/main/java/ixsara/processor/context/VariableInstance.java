package ixsara.processor.context;

import java.util.Optional;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * The value of a variable after one write or call, or a value the checker generated. Its
 * refinement is over its own name.
 */
public class VariableInstance extends RefinedVariable {

	private final Variable parent;
	/**
	 * Set only when an object is assigned a generated value that carried one.
	 */
	private StateChange stateChange;
	private CallResult returnedBy;

	public VariableInstance(String name, CtTypeReference<?> type, Predicate refinement, Variable parent) {
		// An instance keeps its variable's declared refinement as its main one, still over the
		// variable's name. A generated value has an empty one.
		super(name, type, refinement, parent == null ? null : parent.getMainRefinement());
		this.parent = parent;
	}

	/** The variable this is an instance of, null for a generated value. */
	public Variable getParent() {
		return parent;
	}

	public Optional<StateChange> getStateChange() {
		return Optional.ofNullable(stateChange);
	}

	public void setStateChange(StateChange stateChange) {
		this.stateChange = stateChange;
	}

	public Optional<CallResult> getReturnedBy() {
		return Optional.ofNullable(returnedBy);
	}

	public void setReturnedBy(CallResult returnedBy) {
		this.returnedBy = returnedBy;
	}
}
