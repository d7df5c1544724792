package ixsara.processor.context;

import ixsara.rj_language.Predicate;

/**
 * One {@code @StateRefinement} of a method: the state it needs and the state it leaves. Identity
 * equality, so two equal annotations on one method stay two changes.
 */
public class ObjectState {

	private final Predicate from;
	private final Predicate to;

	public ObjectState(Predicate from, Predicate to) {
		this.from = from;
		this.to = to;
	}

	public Predicate getFrom() {
		// A missing "from" reads as a new empty predicate on each call; hasFrom tells it apart
		// from one that was written.
		return from == null ? new Predicate() : from;
	}

	public Predicate getTo() {
		// May be null; check hasTo first.
		return to;
	}

	public boolean hasFrom() {
		return from != null;
	}

	public boolean hasTo() {
		return to != null;
	}
}
