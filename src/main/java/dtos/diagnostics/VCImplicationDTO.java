/*
 * Converts a chain of verification-condition implications into nested records, recursing through
 * next until it reaches null.
 */
package dtos.diagnostics;

import ixsara.processor.VCImplication;
import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.utils.Utils;

public record VCImplicationDTO(
		String name,
		String type,
		String predicate,
		VCImplicationDTO next) {

	public static VCImplicationDTO from(VCImplication implication, DisplayNames names) {
		if (implication == null) {
			return null;
		}

		String name = null;
		String type = null;
		// Name and type are filled only for links that bind a variable; other links keep just the
		// predicate. Unlike in TranslationTableDTO, names is used directly here, not checked for
		// null.
		if (implication.hasBinder()) {
			name = names.get(implication.getName());
			type = Utils.getSimpleName(implication.getType().getQualifiedName());
		}

		return new VCImplicationDTO(
				name,
				type,
				ExpressionFormatter.format(implication.getRefinement().getExpression(), names),
				from(implication.getNext(), names));
	}

}
