package ixsara.processor.context;

import java.util.Optional;

import spoon.reflect.cu.SourcePosition;

/**
 * Contains information about a change in state, and where did it happen
 * 
 * @param function   function that triggered a change in state
 * @param change     state change
 * @param before     variable instance before the change
 * @param position   source position of the change
 */
public record StateChange(RefinedFunction function, ObjectState change, VariableInstance before, SourcePosition position) {

	/**
	 * This is empty when the change has no earlier instance, for example when before was stored as
	 * null.
	 */
	public Optional<VariableInstance> previous() {
		return Optional.ofNullable(before);
	}
}
