package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

/** A function of the object usable in refinements only, such as {@code "int size"}. */
@Repeatable(Ghosts.class)
@Target(ElementType.TYPE)
public @interface Ghost {
	/**
	 * Type then name, as in int size; refinements call it with the object, as size(this) or
	 * size(old(this)).
	 */
	String value();
}
