/*
 * Flattens a diagnostic into public final fields. It can be built from an LJDiagnostic, with
 * hints, position and references converted to DTOs, or from explicit values, which leave the notes
 * and references as empty lists.
 */
package dtos.diagnostics;

import java.util.List;

import ixsara.diagnostics.LJDiagnostic;

public class LJDiagnosticDTO {

	public final String category;
	public final String type;
	public final String title;
	public final String message;
	public final List<HintDTO> hints;
	public final String file;
	public final SourcePositionDTO position;
	public final List<String> messageNotes;
	public final List<SourceReferenceDTO> references;

	public LJDiagnosticDTO(String category, String type, LJDiagnostic diagnostic) {
		this(category, type, diagnostic.getTitle(), diagnostic.getMessage(), HintDTO.from(diagnostic.getHints()),
				diagnostic.getFile(), SourcePositionDTO.from(diagnostic.getPosition()),
				diagnostic.getMessageNotes(),
				SourceReferenceDTO.from(diagnostic.getReferences()));
	}

	/**
	 * The explicit form sets messageNotes and references to immutable empty lists, so neither is
	 * null.
	 */
	public LJDiagnosticDTO(String category, String type, String title, String message, List<HintDTO> hints,
			String file, SourcePositionDTO position) {
		this(category, type, title, message, hints, file, position, List.of(), List.of());
	}

	/**
	 * Both public constructors end here, and the lists are stored as given without copying.
	 */
	private LJDiagnosticDTO(String category, String type, String title, String message, List<HintDTO> hints,
			String file, SourcePositionDTO position, List<String> messageNotes,
			List<SourceReferenceDTO> references) {
		this.category = category;
		this.type = type;
		this.title = title;
		this.message = message;
		this.hints = hints;
		this.file = file;
		this.position = position;
		this.messageNotes = messageNotes;
		this.references = references;
	}

	/**
	 * Leaves category and type null; the three-argument constructor is the way to set them.
	 */
	public static LJDiagnosticDTO from(LJDiagnostic diagnostic) {
		return new LJDiagnosticDTO(null, null, diagnostic);
	}

}
