package ixsara.processor.state_machine;

import java.util.List;

import ixsara.rj_language.Predicate;

public record State(List<String> names, Predicate predicate) {

	public State {
		// Copied so the names cannot change afterwards.
		names = List.copyOf(names);
	}

	public String name() {
		// E.g. names [open, empty] read "open and empty".
		return String.join(" and ", names);
	}
}
