/*
 * Links a source state and a method to a state change and its target states.
 */
package ixsara.processor.state_machine;

import java.util.Set;

import ixsara.processor.context.ObjectState;
import ixsara.processor.context.RefinedFunction;

public record Transition(State from, RefinedFunction method, ObjectState change, Set<State> to) {
}
