/*
 * Builds a state machine for a two-state Door from a context filled by hand instead of from
 * source, and checks its transitions, call variants, the after function and the view form. fn
 * registers a refined function with at most one from/to pair; a return refinement of true gets a
 * void type and any other a boolean one. The ghost states are encoded as status(this) equal to
 * their index, 0 for open and 1 for closed.
 */
package ixsara.processor.state_machine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ixsara.fsm.*;
import ixsara.processor.context.*;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.rj_language.Predicate;

class StateMachineBuilderTest {

	final spoon.reflect.factory.Factory f = new spoon.Launcher().getFactory();
	final Context cx = new Context(new ContextHistory());

	/**
	 * A null from or to is passed through as a null predicate; with both null the function gets no
	 * state at all.
	 */
	RefinedFunction fn(String name, String ret, String from, String to) {
		var m = new RefinedFunction(name, "Door", ret.equals("true") ? f.Type().voidPrimitiveType()
				: f.Type().booleanPrimitiveType(), Predicate.parse(ret));
		if (to != null || from != null)
			m.getAllStates().add(new ObjectState(p(from), p(to)));
		cx.addFunctionToContext(m);
		return m;
	}

	static Predicate p(String s) {
		return s == null ? null : Predicate.parse(s);
	}

	@Test
	void buildsTransitionsVariantsAndView() {
		var door = f.Type().createReference("Door");
		var bool = f.Type().booleanPrimitiveType();
		var set = new GhostFunction("status", "Door", List.of(door), f.Type().integerPrimitiveType());
		cx.addGhostFunction(set);
		for (String s : List.of("open", "closed"))
			cx.addGhostState(new GhostState(s, "Door", List.of(door), bool, set,
					Predicate.parse("Door.status(this) == " + cx.getGhostStates().size())));
		fn("<init>", "true", null, "open(this)");
		fn("close", "true", "open(this)", "closed(this)");
		fn("pass", "true", "open(this)", null);
		// set's to depends on its boolean argument b, which the machine has to split into cases.
		fn("set", "true", null, "b && open(this) || !b && closed(this)").getArguments()
				.add(new Variable("b", bool, new Predicate()));
		fn("isOpen", "_ == open(this)", null, null);
		// clear runs before build, as the builder's methods are static.
		StateMachineBuilder.clear();
		var tc = new TypeChecker(cx, f);
		var m = StateMachineBuilder.build(tc, "Door", door, f.Class().create("Door")).orElseThrow();
		assertTrue(m.complete());
		// pass keeps open because its to is null, and set, having no from, starts from both states
		// and may end in either.
		assertEquals("[open-close->[closed], open-pass->[open], open-set->[open, closed], "
				+ "closed-set->[open, closed]]", m.transitions().stream().map(t -> t.from().name() + "-"
						+ t.method().getName() + "->" + t.to().stream().map(State::name).toList()).toList().toString());
		// set yields one variant per value of b, and isOpen one per value of its result, _ and !_.
		assertEquals("[b == true, b == false, _, !_]", m.variants().stream().map(CallVariant::condition).toList().toString());
		var s = m.states();
		// Variant 0, b == true, takes closed to open.
		assertEquals(Set.of(s.get(0)), m.after(Set.of(s.get(1)), m.variants().get(0)));
		// Variant 3, isOpen returning false, narrows both states to closed.
		assertEquals(Set.of(s.get(1)), m.after(Set.copyOf(s), m.variants().get(3)));
		var view = StateMachineBuilder.view(tc, "Door", door, null).get(0);
		assertTrue(view.transitions().containsAll(List.of(new StateMachineTransition("open", "closed", "close"),
				new StateMachineTransition("open", "open", "pass"))));
		// The constructor, named <init>, appears as the initial transition into open, labelled
		// Door().
		assertEquals(List.of(new StateMachineInitialTransition("open", "Door()")), view.initialTransitions());
	}
}
