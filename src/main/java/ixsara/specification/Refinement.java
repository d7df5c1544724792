package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** A predicate over the value {@code _} (or the return value of a method) that every value must satisfy. */
@Target({ ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER, ElementType.METHOD })
public @interface Refinement {
	// Parameters name themselves, as price > 0, instead of _; the text must be a boolean
	// predicate, so _ + 1 is rejected.
	String value();
}
