package ixsara.utils;

/** Temporaries start with '#', which no Java identifier can, so they never clash with program names. */
public final class GeneratedNames {
	private GeneratedNames() {
	}

	public static boolean isGenerated(String name) {
		return name.startsWith("#");
	}

	/**
	 * fresh("ret", 7) is #ret_7; names stay distinct only while each kind never reuses a counter.
	 */
	public static String fresh(String kind, int counter) {
		return "#" + kind + "_" + counter;
	}
}
