package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Declares refinements for a library class (its qualified name) that cannot be annotated itself. */
@Target(ElementType.TYPE)
public @interface ExternalRefinementsFor {
	/**
	 * Qualified name of the library class, such as java.util.Vector; a name that matches no class
	 * gives ExternalClassNotFoundWarning.
	 */
	String value();
}
