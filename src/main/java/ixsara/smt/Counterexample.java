package ixsara.smt;

import java.util.List;

import ixsara.utils.Pair;

/** Values a model gives the variables, as Z3 prints them (e.g. {@code (- 5)}), so callers can show or pin them. */
public record Counterexample(List<Pair<String, String>> assignments) {
}
