/*
 * Container that lets one method or constructor carry several StateRefinement annotations.
 */
package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Holds the state refinements repeated on one method or constructor.
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface StateRefinements {
	StateRefinement[] value();
}
