package ixsara.diagnostics;

import java.util.ArrayList;
import java.util.List;

import ixsara.diagnostics.hints.Hint;
import spoon.reflect.cu.SourcePosition;

/**
 * A problem reported to the user. Unchecked, because it crosses solver callbacks that declare no exceptions;
 * it carries no stack trace, since it is a result rather than a fault. The ANSI color and the extra detail are for
 * terminal output, which the server does not use.
 */
public abstract class LJDiagnostic extends RuntimeException {
	private final String title;
	/**
	 * Not final, because at() can set it later.
	 */
	private SourcePosition position;
	private final List<Hint> hints = new ArrayList<>();
	private final List<String> notes = new ArrayList<>();
	private final List<SourceReference> references = new ArrayList<>();

	protected LJDiagnostic(String title, String message, SourcePosition position, String ansiColor, String detail) {
		// No cause, and suppression and stack trace are both disabled, so building one is cheap.
		super(message, null, false, false);
		this.title = title;
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public SourcePosition getPosition() {
		return position;
	}

	/** Path of the position's file, or null when the diagnostic has no place in a file. */
	public String getFile() {
		return position == null || position.getFile() == null ? null : position.getFile().getPath();
	}

	public List<Hint> getHints() {
		// Returns the live list, so additions by callers go into the diagnostic.
		return hints;
	}

	public List<String> getMessageNotes() {
		return notes;
	}

	public List<SourceReference> getReferences() {
		return references;
	}

	/** Errors raised deep inside (parser, solver) have no position; the checker places them where it caught them. */
	public LJDiagnostic at(SourcePosition position) {
		// An existing valid position is kept, so the innermost place wins over outer catchers.
		if (this.position == null || !this.position.isValidPosition())
			this.position = position;
		return this;
	}

	public void addHint(Hint hint) {
		hints.add(hint);
	}

	public void addReference(SourceReference reference) {
		references.add(reference);
	}
}
