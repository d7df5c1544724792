/*
 * Rebuilds a translation table as a plain map from printed variable name to placement DTO.
 */
package dtos.diagnostics;

import java.util.HashMap;

import ixsara.diagnostics.TranslationTable;
import ixsara.processor.context.PlacementInCode;
import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.ast.formatter.VariableFormatter;

public class TranslationTableDTO extends HashMap<String, PlacementInCodeDTO> {

	/**
	 * @param names the display names to key by, or null for raw internal names
	 */
	public static TranslationTableDTO from(TranslationTable translationTable, DisplayNames names) {
		TranslationTableDTO result = new TranslationTableDTO();
		if (translationTable != null) {
			// Keys come from DisplayNames when it is given, and from VariableFormatter otherwise.
			// If two entries print to the same key, the later put wins, and null placements become
			// null values. A null table gives an empty map.
			translationTable.forEach((k, v) -> result.put(
					names == null ? VariableFormatter.format(k) : names.get(k), PlacementInCodeDTO.from(v)));
		}
		return result;
	}

}
