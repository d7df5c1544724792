package ixsara.rj_language.ast.formatter;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ixsara.utils.GeneratedNames;
import ixsara.utils.Utils;

/**
 * Turns internal variable names (instances {@code x#3}, temporaries {@code #ret_7}, fields
 * {@code Shop.stock}) back into what the user wrote, so messages speak the code's language.
 */
public final class VariableFormatter {

	/**
	 * INSTANCE splits at the last # followed only by digits, so x#3 gives x and 3. GENERATED gives
	 * ret and 7 for #ret_7, and tmp with no counter for #tmp. The lazy part still takes inner
	 * underscores, so #a_b_2 gives a_b and 2.
	 */
	private static final Pattern INSTANCE = Pattern.compile("(.+)#(\\d+)"), GENERATED = Pattern.compile("#(.*?)(?:_(\\d+))?");

	private VariableFormatter() {
	}

	public static String format(String name) {
		String argument = ArgumentDisplayNames.argumentCode(name);
		if (argument != null)
			return argument;
		Matcher generated = GENERATED.matcher(name);
		if (GeneratedNames.isGenerated(name) && generated.matches())
			return generated.group(1);
		Matcher instance = INSTANCE.matcher(name);
		// The instance counter is cut before simplifying, so x#3 shows as x.
		String base = instance.matches() ? instance.group(1) : name;
		String receiver = FieldDisplayNames.writeReceiver(name);
		if (receiver != null)
			return receiver + "." + Utils.getSimpleName(base);
		return Utils.getSimpleName(base);
	}

	/** The tag tells apart variables that format alike. */
	public static String format(String name, Function<String, String> tagOf) {
		return format(name) + tagOf.apply(name);
	}

	/** Orders alike variables by creation; -1 for a name without counter. */
	public static int counterOf(String name) {
		Matcher m = GeneratedNames.isGenerated(name) ? GENERATED.matcher(name) : INSTANCE.matcher(name);
		// Group 2 is the counter in both patterns: x#3 gives 3, #ret_7 gives 7 and #tmp gives -1.
		return m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : -1;
	}
}
