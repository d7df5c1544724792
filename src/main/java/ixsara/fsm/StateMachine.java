package ixsara.fsm;

import java.util.List;

/**
 * State machine of a class.
 *
 * @param className fully qualified name of the class the state machine belongs to
 * @param stateSet identifier grouping states belonging to the same state set
 * @param stateSetName name of the enclosing state set, or null
 * @param states all states declared in the state machine
 * @param transitions labelled method-call transitions
 * @param initialTransitions transitions taken on construction
 * @param entryTransitions per-method entry transitions
 */
public record StateMachine(String className, int stateSet, String stateSetName,
		List<String> states,
        List<StateMachineTransition> transitions,
        List<StateMachineInitialTransition> initialTransitions,
        @Deprecated List<StateMachineEntryTransition> entryTransitions) {

    /** Constructor with explicit stateSet and no state set name. */
    public StateMachine(String className, int stateSet,
            List<String> states,
            List<StateMachineTransition> transitions,
            List<StateMachineInitialTransition> initialTransitions,
            List<StateMachineEntryTransition> entryTransitions) {
        // A null stateSetName means the machine belongs to no named state set.
        this(className, stateSet, null, states, transitions, initialTransitions, entryTransitions);
    }

    /** Constructor with explicit stateSet, no entry transitions, and no state set name. */
    public StateMachine(String className, int stateSet,
            List<String> states,
            List<StateMachineTransition> transitions,
            List<StateMachineInitialTransition> initialTransitions) {
        // Machines built through this constructor carry an empty, immutable list of entry
        // transitions.
        this(className, stateSet, states, transitions, initialTransitions, List.of());
    }

    /** Convenience constructor with stateSet=0. */
    public StateMachine(String className,
            List<String> states,
            List<StateMachineTransition> transitions,
            List<StateMachineInitialTransition> initialTransitions) {
        // A stateSet of 0 is the default grouping for classes that declare no explicit state set.
        this(className, 0, states, transitions, initialTransitions);
    }

	/**
	 * This accessor is overridden only so that it can be marked deprecated, to match the
	 * deprecated component.
	 */
	@Deprecated
	public List<StateMachineEntryTransition> entryTransitions() {
		return entryTransitions;
	}
}
