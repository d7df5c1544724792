/*
 * Deprecated record holding an entry transition's target state, label and optional condition.
 */
package ixsara.fsm;

@Deprecated
public record StateMachineEntryTransition(String to, String label, String toCondition) {
	public StateMachineEntryTransition(String to, String label) {
		// Omitting the condition stores null for toCondition.
		this(to, label, null);
	}
}
