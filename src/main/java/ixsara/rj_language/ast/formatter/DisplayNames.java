package ixsara.rj_language.ast.formatter;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Display names for variables that format alike (see {@link VariableFormatter}):
 * one of each clashing group keeps the plain name, the others are tagged with
 * their line ("@line") and, when needed, an occurrence number ("#n").
 */
public final class DisplayNames {

	private final Map<String, String> tags = new HashMap<>();

	private DisplayNames() { }

	/** The names of the variables one annotation shows, and their lines. */
	public static DisplayNames of(Collection<String> shown, Collection<String> others, Function<String, Integer> lineOf) {
		DisplayNames names = new DisplayNames();
		// Shown variables come first, and duplicates between the two collections are dropped.
		Set<String> all = new LinkedHashSet<>(shown);
		all.addAll(others);
		// variables that read the same once formatted clash and need tags
		Map<String, List<String>> alike = all.stream().collect(Collectors.groupingBy(VariableFormatter::format));
		for (List<String> variables : alike.values()) {
			// A group of one never clashes, so it gets no tag.
			if (variables.size() > 1) {
				names.tag(variables, shown, lineOf);
			}
		}
		return names;
	}

	/** The tagged spelling of a variable: its own name, or the name and tag together. */
	public String get(String name) {
		return VariableFormatter.format(name, variable -> tags.getOrDefault(variable, ""));
	}

	private void tag(List<String> alike, Collection<String> shown, Function<String, Integer> lineOf) {
		String plain = plainOf(alike, shown);

		// Sorted by counter before grouping, so occurrence numbers follow counter order within
		// each line.
		Map<String, List<String>> byLine = alike.stream()
				.filter(name -> !name.equals(plain))
				.sorted(Comparator.comparingInt(VariableFormatter::counterOf))
				.collect(Collectors.groupingBy(name -> lineTag(lineOf.apply(name))));
		byLine.forEach((line, variables) -> {
			for (int i = 0; i < variables.size(); i++) {
				tags.put(variables.get(i), tagFor(line, i, variables.size()));
			}
		});
	}

	// The variable of a group that keeps the plain name: a shown one if any;
	// among them one without a counter, otherwise the one with the highest counter.
	private static String plainOf(List<String> alike, Collection<String> shown) {
		List<String> candidates = alike.stream().filter(shown::contains).toList();
		// The max prefers names without a counter (true sorts above false), then the highest
		// counter. orElseThrow cannot fail, because groups always have more than one name.
		return (candidates.isEmpty() ? alike : candidates).stream()
				.max(Comparator.comparing((String name) -> VariableFormatter.counterOf(name) < 0)
						.thenComparing(VariableFormatter::counterOf))
				.orElseThrow();
	}

	// A lone variable on a known line is tagged with the line alone; otherwise
	// the line tag is followed by "#n", numbered by occurrence.
	private static String tagFor(String line, int index, int count) {
		// For example, a lone name on line 12 gets "@12". Two names on line 12 get "@12#1" and
		// "@12#2". A name with no known line always gets "#n".
		return (count == 1 && !line.isEmpty()) ? line : line + "#" + (index + 1);
	}

	private static String lineTag(Integer line) {
		return line == null ? "" : "@" + line;
	}

}
