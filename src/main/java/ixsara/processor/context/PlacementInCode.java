package ixsara.processor.context;

import java.util.List;

import spoon.reflect.code.CtComment;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

/**
 * Where a value comes from in the source: the code that made it and, when it was declared with a
 * refinement, the annotation's place.
 */
public class PlacementInCode {

	private final String text;
	private final SourcePosition position;
	private final SourcePosition annotationPosition;

	private PlacementInCode(String text, SourcePosition position, SourcePosition annotationPosition) {
		this.text = text;
		this.position = position;
		this.annotationPosition = annotationPosition;
	}

	/** The element's code without its annotations and comments, which only clutter the view; a method by its signature. */
	public static PlacementInCode of(CtElement element) {
		String text;
		// A method shows by its signature rather than its printed body.
		if (element instanceof CtExecutable<?> executable)
			text = executable.getSignature();
		else {
			// Works on a clone so that stripping annotations and comments leaves the model being
			// checked untouched.
			CtElement copy = element.clone();
			copy.setAnnotations(List.of());
			copy.getElements(e -> e instanceof CtComment).forEach(CtElement::delete);
			text = copy.toString();
		}
		// The first @Refinement or @StateRefinement, matched by simple name in any package; null
		// when there is neither.
		SourcePosition annotation = element.getAnnotations().stream()
				.filter(a -> a.getAnnotationType().getSimpleName().equals("Refinement")
						|| a.getAnnotationType().getSimpleName().equals("StateRefinement"))
				.map(CtAnnotation::getPosition).findFirst().orElse(null);
		// The position is the original element's, not the clone's.
		return new PlacementInCode(text, element.getPosition(), annotation);
	}

	public String getText() {
		return text;
	}

	public SourcePosition getPosition() {
		return position;
	}

	public SourcePosition getAnnotationPosition() {
		return annotationPosition;
	}
}
