package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

/** Mutually exclusive states of a class; an unnamed set is called {@code state1}, {@code state2}, ... */
@Repeatable(StateSets.class)
@Target(ElementType.TYPE)
public @interface StateSet {
	/**
	 * With a name, predicates compare the set, as mode(this) == idle, while each state stays
	 * usable as idle(this).
	 */
	String name() default "";

	String[] value();
}
