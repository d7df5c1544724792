package ixsara.diagnostics.warnings;

import ixsara.diagnostics.LJDiagnostic;

import spoon.reflect.cu.SourcePosition;

public abstract class LJWarning extends LJDiagnostic {
	
	public LJWarning(String message, SourcePosition position) {
		// The title is "Warning" and the ANSI code sets bold yellow text; no
		// extra detail is given, so null is passed for it.
		super("Warning", message, position, "\u001B[1;33m", null);
	}

}
