package ixsara.diagnostics;

import spoon.reflect.cu.SourcePosition;

/**
 * A part {@code text} of {@code message} (starting at {@code start}) that links to a place in the code
 * (1-based line and column).
 */
public record SourceReference(String message, String text, int start, String file, int line, int column) {

	public static SourceReference of(String message, String text, int start, SourcePosition position) {
		// An invalid position gives a null file and line and column 0, which no 1-based place
		// uses.
		boolean valid = position != null && position.isValidPosition();
		return new SourceReference(message, text, start,
				valid && position.getFile() != null ? position.getFile().getPath() : null,
				valid ? position.getLine() : 0, valid ? position.getColumn() : 0);
	}

	public static SourceReference of(String message, String text, SourcePosition position) {
		// start is the first occurrence of text, or -1 when message does not contain it.
		return of(message, text, message.indexOf(text), position);
	}
}
