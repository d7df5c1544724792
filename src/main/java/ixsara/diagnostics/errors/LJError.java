/*
 * A subclass supplies the title; every LJError gets the same color code and no extra detail.
 */
package ixsara.diagnostics.errors;

import ixsara.diagnostics.LJDiagnostic;
import spoon.reflect.cu.SourcePosition;

public abstract class LJError extends LJDiagnostic {
	protected LJError(String title, String message, SourcePosition position) {
		super(title, message, position, "\u001B[1;31m", null);
	}
}
