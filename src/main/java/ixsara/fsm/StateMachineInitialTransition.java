package ixsara.fsm;

/** A constructor {@code label} creating the object in state {@code to}. */
public record StateMachineInitialTransition(String to, String label) {
}
