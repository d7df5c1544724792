package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

/** A named refinement, such as {@code "Percentage(int p) { 0 <= p && p <= 100 }"}. */
@Repeatable(RefinementAliases.class)
@Target(ElementType.TYPE)
public @interface RefinementAlias {
	/**
	 * Name and typed parameters, then the body in braces; used as Percentage(_), and a call with
	 * the wrong argument count is rejected.
	 */
	String value();
}
