package ixsara.diagnostics;

/** Marks code inside a message, so editors can render it as code. */
public final class Code {
	private Code() {
	}

	public static String of(String code) {
		// Backticks inside are not escaped: "a`b" gives "`a`b`".
		return "`" + code + "`";
	}
}
