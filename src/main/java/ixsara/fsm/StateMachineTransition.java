package ixsara.fsm;

/** A method call {@code label} moving the object from state {@code from} to {@code to}. */
public record StateMachineTransition(String from, String to, String label) {
}
