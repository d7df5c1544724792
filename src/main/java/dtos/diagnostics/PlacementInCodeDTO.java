/*
 * Copies a placement's source text and position into a record, and passes null through as null.
 */
package dtos.diagnostics;

import ixsara.processor.context.PlacementInCode;

public record PlacementInCodeDTO(String text, SourcePositionDTO position) {

	public static PlacementInCodeDTO from(PlacementInCode placementInCode) {
		if (placementInCode == null) {
			return null;
		}
		return new PlacementInCodeDTO(
				placementInCode.getText(),
				SourcePositionDTO.from(placementInCode.getPosition()));
	}

}
