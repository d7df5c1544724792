package ixsara.utils;

/** Small name helpers shared by the checker and the DTOs. */
public final class Utils {
	private Utils() {
	}

	/** Users write simple names, while the model holds qualified ones. */
	public static String getSimpleName(String name) {
		// java.util.Vector gives Vector; a name without a dot comes back whole, as lastIndexOf
		// gives -1.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** Built-in functions of the refinement language, which no ghost declares. */
	public static boolean isBuiltin(String name) {
		// Only old is built in, as in size(old(this)) for the state before a call.
		return "old".equals(name);
	}
}
