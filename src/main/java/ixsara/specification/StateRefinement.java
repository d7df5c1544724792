package ixsara.specification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

/** The state a call needs ({@code from}, empty for any) and the state it leaves ({@code to}, empty for unchanged). */
@Repeatable(StateRefinements.class)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface StateRefinement {
	// A predicate over ghost states of this, such as open(this) or mode(this) == idle; a
	// constructor may not give one.
	String from() default "";

	// Two states of one set together, as open(this) && closed(this), is a StateConflictError.
	String to() default "";
}
