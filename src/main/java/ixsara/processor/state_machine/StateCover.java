package ixsara.processor.state_machine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

// Smallest set of groups of states that together cover a subset, found without
// asking the solver anything. A group fixes a value for some state sets and
// leaves the others free.
final class StateCover {

	/**
	 * Marks a state set a group leaves free.
	 */
	private static final int ANY = -1;

	private final List<State> states;
	private final List<List<String>> values;

	/**
	 * Each value is an index into that set's distinct names, or ANY.
	 */
	private record Group(int[] values, Set<State> members) {	}

	private StateCover(List<State> states) {
		this.states = states;
		// Every state has as many names as the first, and states must not be empty. Names per set
		// keep their first-seen order.
		int stateSets = states.get(0).names().size();
		values = IntStream.range(0, stateSets)
				.mapToObj(set -> states.stream().map(s -> s.names().get(set)).distinct().toList())
				.toList();
	}

	/** Names of the groups in a smallest cover of the subset; the named state sets are fixed in every group. */
	static List<List<String>> of(List<State> states, Set<State> subset, Set<Integer> named) {
		if (subset.isEmpty())
			return List.of();
		// The whole machine with no named sets is given as one group per state.
		if (subset.size() == states.size() && named.isEmpty())
			return states.stream().map(State::names).toList();
		StateCover cover = new StateCover(states);
		return cover.cover(subset, named).stream().map(cover::names).toList();
	}

	/** Indices of the state sets fixed by a smallest cover of the subset. */
	static Set<Integer> namedSets(List<State> states, Set<State> subset) {
		if (subset.isEmpty())
			return Set.of();
		return new StateCover(states).cover(subset, Set.of()).stream()
				.flatMap(group -> IntStream.range(0, group.values().length)
						.filter(set -> group.values()[set] != ANY).boxed())
				.collect(Collectors.toCollection(TreeSet::new));
	}

	private List<Group> cover(Set<State> subset, Set<Integer> named) {
		List<Group> candidates = largestGroupsWithin(subset, named);
		// Covers are tried with a growing number of groups, so the first one found
		// is a smallest one.
		int size = 1;
		// Ends after at most as many groups as the subset has states, since a group fixing every
		// set to one of its states lies within the subset.
		while (true) {
			List<Group> chosen = firstCover(candidates, subset, size, 0, new ArrayList<>());
			if (chosen != null)
				return chosen;
			size++;
		}
	}

	private List<Group> largestGroupsWithin(Set<State> subset, Set<Integer> named) {
		List<Group> within = new ArrayList<>();
		groups(new int[values.size()], 0, within, subset, named);
		// Keeps only groups no other group strictly contains, then orders them so earlier covers
		// favour declared values.
		return within.stream()
				.filter(g -> within.stream().noneMatch(other -> other != g && contains(other, g)))
				.sorted(declarationOrder()).toList();
	}

	/**
	 * E.g. [0, ANY] contains [0, 1]. Equal groups never contain each other.
	 */
	private static boolean contains(Group larger, Group smaller) {
		return !Arrays.equals(larger.values(), smaller.values())
				&& IntStream.range(0, larger.values().length)
						.allMatch(set -> larger.values()[set] == ANY
								|| larger.values()[set] == smaller.values()[set]);
	}

	/**
	 * Collects every group lying within the subset; named state sets always get a
	 * value, the others may stay free.
	 */
	private void groups(int[] group, int set, List<Group> within, Set<State> subset, Set<Integer> named) {
		if (set == values.size()) {
			Set<State> members = members(group);
			if (subset.containsAll(members))
				within.add(new Group(group.clone(), members));
			return;
		}
		// A named set starts at 0, so it never stays ANY.
		for (int value = named.contains(set) ? 0 : ANY; value < values.get(set).size(); value++) {
			group[set] = value;
			groups(group, set + 1, within, subset, named);
		}
	}

	/** The first combination of exactly size candidates that covers the subset, or null. */
	private static List<Group> firstCover(List<Group> candidates, Set<State> subset, int size, int next,
			List<Group> chosen) {
		if (chosen.size() == size)
			return covers(chosen, subset) ? List.copyOf(chosen) : null;
		for (int i = next; i < candidates.size(); i++) {
			chosen.add(candidates.get(i));
			List<Group> found = firstCover(candidates, subset, size, i + 1, chosen);
			chosen.remove(chosen.size() - 1);
			if (found != null)
				return found;
		}
		return null;
	}

	private static boolean covers(List<Group> groups, Set<State> subset) {
		Set<State> covered = new HashSet<>();
		groups.forEach(g -> covered.addAll(g.members()));
		return covered.containsAll(subset);
	}

	/** The states matching the group's value on every state set it fixes. */
	private Set<State> members(int[] group) {
		return states.stream().filter(s -> IntStream.range(0, group.length)
				.allMatch(set -> group[set] == ANY || values.get(set).get(group[set]).equals(s.names().get(set))))
				.collect(Collectors.toSet());
	}

	/** Orders groups by their values in declaration order, with free state sets last. */
	private static Comparator<Group> declarationOrder() {
		return (a, b) -> {
			for (int set = 0; set < a.values().length; set++) {
				// ANY sorts after every fixed value.
				int x = a.values()[set] == ANY ? Integer.MAX_VALUE : a.values()[set];
				int y = b.values()[set] == ANY ? Integer.MAX_VALUE : b.values()[set];
				if (x != y)
					return Integer.compare(x, y);
			}
			return 0;
		};
	}

	private List<String> names(Group group) {
		// E.g. group [1, ANY] with values [[a, b], [x, y]] gives [b].
		return IntStream.range(0, group.values().length).filter(set -> group.values()[set] != ANY)
				.mapToObj(set -> values.get(set).get(group.values()[set])).toList();
	}
}
