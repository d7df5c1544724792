/*
 * Converts source references to records carrying the message, text, start offset and a position.
 */
package dtos.diagnostics;

import java.util.List;

import ixsara.diagnostics.SourceReference;

public record SourceReferenceDTO(String message, String text, int start, SourcePositionDTO position) {

	public static SourceReferenceDTO from(SourceReference reference) {
		SourcePositionDTO position = new SourcePositionDTO(reference.file(), reference.line() - 1, reference.column() - 1,
				reference.line() - 1, reference.column() - 1);
		return new SourceReferenceDTO(reference.message(), reference.text(), reference.start(), position);
	}

	public static List<SourceReferenceDTO> from(List<SourceReference> references) {
		return references.stream().map(SourceReferenceDTO::from).toList();
	}

}
