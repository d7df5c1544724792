package dtos.diagnostics;

import spoon.reflect.cu.SourcePosition;

/** A range in a file, 0-based as LSP positions are. */
public record SourcePositionDTO(String file, int line, int column, int endLine, int endColumn) {

	/** Spoon positions are 1-based; a missing or invalid one gives null so the field can be omitted. */
	public static SourcePositionDTO from(SourcePosition position) {
		if (position == null || !position.isValidPosition())
			return null;
		return new SourcePositionDTO(position.getFile() == null ? null : position.getFile().getPath(),
				position.getLine() - 1, position.getColumn() - 1, position.getEndLine() - 1,
				position.getEndColumn() - 1);
	}

	/** A scope string "line:column-endLine:endColumn" (1-based) of ContextHistory.getFileScopes(). */
	public static SourcePositionDTO from(String scope) {
		// "3:5-4:10" becomes (2, 4, 3, 9). A missing dash or colon throws an index exception, and
		// non-digits throw NumberFormatException.
		String[] range = scope.split("-");
		String[] start = range[0].split(":"), end = range[1].split(":");
		return new SourcePositionDTO(null, Integer.parseInt(start[0].trim()) - 1, Integer.parseInt(start[1].trim()) - 1,
				Integer.parseInt(end[0].trim()) - 1, Integer.parseInt(end[1].trim()) - 1);
	}
}
