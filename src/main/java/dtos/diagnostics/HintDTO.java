/*
 * Converts hints to records, turning the kind's enum name into lowercase with hyphens; for
 * example, FOO_BAR becomes foo-bar.
 */
package dtos.diagnostics;

import java.util.List;
import java.util.Locale;

import ixsara.diagnostics.hints.Hint;

public record HintDTO(String kind, String message) {

	public static HintDTO from(Hint hint) {
		return new HintDTO(hint.kind().name().toLowerCase(Locale.ROOT).replace('_', '-'),
				hint.message());
	}

	public static List<HintDTO> from(List<Hint> hints) {
		return hints.stream().map(HintDTO::from).toList();
	}

}
