/*
 * Runs the verifier once over the workspace test resources and checks, file by file, which
 * diagnostics it reports and on which lines, along with messages, categories, hints, origin
 * references and DTO forms. The BeforeAll builds the shared result, then the converted context
 * history, then the JSON of Shop's diagnostic DTOs, so every test reads the same run. The helpers
 * of, found, at and hints narrow the combined errors and warnings to one file, sorted by line, and
 * format them for comparison. externalRefinements runs the verifier a second time on a separate
 * folder.
 */
package ixsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import dtos.context.ContextHistoryDTO;
import dtos.context.VariableDTO;
import ixsara.diagnostics.LJDiagnostic;
import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.diagnostics.errors.RefinementMismatch;
import ixsara.diagnostics.hints.Hint;
import ixsara.fsm.StateMachine;
import utils.ContextHistoryConverter;
import utils.DiagnosticConverter;

/** The jobs, each through the verifier entry on the files of src/test/resources/workspace, checked once. */
class VerifierTest {

	/**
	 * Made absolute because the machines map is looked up with WORKSPACE.resolve of a file name.
	 */
	private static final Path WORKSPACE = Path.of("src/test/resources/workspace").toAbsolutePath();
	/** An instance (x#3) or a generated value (#ret_5); a display tag such as x@12#1 is not one. */
	private static final Pattern INTERNAL = Pattern.compile("[A-Za-z_]#\\d|#[a-z]");
	/**
	 * Errors, warnings, context history and per-file state machines of the single workspace run.
	 */
	private static Verifier.Result run;
	/** Converted at once: the display names are the latest run's, and another test runs the verifier again. */
	private static ContextHistoryDTO context;
	/**
	 * Shop's diagnostics serialized with Gson, so a test can search the converted form for
	 * internal names and for the category field.
	 */
	private static String shopDTOs;

	@BeforeAll
	static void verify() {
		// Must come first: both conversions below read this run's results.
		run = Verifier.verify(WORKSPACE);
		context = ContextHistoryConverter.convertToDTO(run.history());
		shopDTOs = new Gson().toJson(of("Shop.java").map(DiagnosticConverter::convertToDTO).toList());
	}

	private static Stream<LJDiagnostic> of(String file) {
		// Errors and warnings are merged and cast to LJDiagnostic. They are kept when the path
		// ends with a slash and the name, so Join.java cannot match a longer name ending the same
		// way. They are then sorted by line; the sort is stable, so diagnostics on one line keep
		// their reported order.
		return Stream.concat(run.errors().stream(), run.warnings().stream()).map(LJDiagnostic.class::cast)
				.filter(d -> d.getFile().endsWith("/" + file))
				.sorted(Comparator.comparingInt(d -> d.getPosition().getLine()));
	}

	/** Each diagnostic of the file as kind:line. */
	private static List<String> found(String file) {
		return of(file).map(d -> d.getClass().getSimpleName() + ":" + d.getPosition().getLine()).toList();
	}

	private static RefinementMismatch at(String file, int line) {
		// The cast fails the test if the first diagnostic on that line is not a
		// RefinementMismatch, and orElseThrow fails it if the line has none.
		return (RefinementMismatch) of(file).filter(d -> d.getPosition().getLine() == line).findFirst().orElseThrow();
	}

	private static List<String> hints(String file, int line) {
		// Each hint rendered as its kind, a space and its message, the form the expected strings
		// below use.
		return at(file, line).getHints().stream().map(h -> h.kind() + " " + h.message()).toList();
	}

	@Test
	void valueRefinements() {
		// Lines count from Shop.java's first line: 27 is a = 5 under _ > 10, 32 passes two
		// arguments to the one-parameter alias Percentage, and 52 is the write to cash in spend; u
		// on 29 and the guarded k on 41 report nothing.
		assertEquals(List.of("RefinementError:16", "RefinementError:20", "UnsatisfiableRefinementWarning:24",
				"RefinementError:27", "RefinementError:28", "RefinementError:30", "RefinementError:31",
				"ArgumentMismatchError:32", "SyntaxError:33", "NotFoundError:34", "InvalidRefinementError:35",
				"RefinementError:36", "RefinementError:39", "RefinementError:52"), found("Shop.java"));
		assertEquals(Optional.empty(), at("Shop.java", 27).getCategory());
		assertEquals(Optional.of(ErrorCategory.UNKNOWN), at("Shop.java", 20).getCategory());
		assertEquals("Origin: line 19, `n` is a parameter of `copy(int)` with no refinement",
				at("Shop.java", 20).getReferences().get(0).message());
		assertTrue(at("Shop.java", 30).getReferences().get(0).message().endsWith("guarantees only `total(1, 1) >= 0`"));
		// The found predicate relates the new cash to its earlier value, shown as cash@49, and to
		// amount, using display names only.
		assertEquals("Refinement `cash >= 0` is not satisfied; found `cash == cash@49 - amount && cash@49 >= 0`",
				at("Shop.java", 52).getMessage());
		// No instance or generated name may appear anywhere in Shop's DTO JSON; the third argument
		// prints the JSON when this fails.
		assertFalse(INTERNAL.matcher(shopDTOs).find(), shopDTOs);
		assertTrue(shopDTOs.contains("\"errorCategory\":\"UNKNOWN\""), shopDTOs);
	}

	@Test
	void branchesJoin() {
		assertEquals(List.of("RefinementError:11"), found("Join.java"));
	}

	@Test
	void typestates() {
		assertEquals(List.of("IllegalConstructorTransitionError:9", "StateConflictError:21", "StateRefinementError:26",
				"StateRefinementError:40", "StateRefinementError:43"), found("Door.java"));
		assertEquals(List.of("StateRefinementError:18"), found("Stack.java"));
		assertEquals(List.of("CustomError:15", "StateRefinementError:20"), found("Machine.java"));
		// The message lists the needed and the found states of both sets, with this replaced by
		// the receiver m.
		assertEquals("`m.run()` needs `mode(m) == idle && power(m) == on`, but found `mode(m) == idle && power(m) == off`",
				at("Machine.java", 20).getMessage());
	}

	@Test
	void stateErrorsExplained() {
		assertEquals(Optional.of(ErrorCategory.OUT_OF_ORDER), at("Door.java", 40).getCategory());
		// The hint names the call that moves d back into open, the state pass needs.
		assertEquals(List.of("CALL_SEQUENCE Call `d.reopen()` before this call; afterwards `d` is `open`"),
				hints("Door.java", 40));
		assertEquals("Origin: line 39, `d.close()` makes `closed(d)`", at("Door.java", 40).getReferences().get(0).message());
		assertEquals("Origin: line 25, `close()` makes `closed(this)`", at("Door.java", 26).getReferences().get(0).message());
		assertEquals(Optional.of(ErrorCategory.UNKNOWN), at("Door.java", 43).getCategory());
		// d is a parameter, so its state is unknown on entry, and the hint points to how objects
		// get a known state.
		assertEquals(List.of("NEEDED_STATE The state of `d` is unknown here, and this call needs it to be `open`. "
				+ "Objects created with `new Door()` start in such a state"), hints("Door.java", 43));
		assertEquals(List.of("CALL_SEQUENCE Call `m.switchOn()` before this call; afterwards `power(m) == on`"),
				hints("Machine.java", 20));
		assertEquals("Origin: line 19, `new Machine()` makes `power(m) == off`",
				at("Machine.java", 20).getReferences().get(0).message());
		// After smash, l is broken; no annotated method has broken as its from state, so both
		// hints say l cannot reach locked again.
		assertEquals(List.of("UNREACHABLE_STATE No sequence of calls moves `l` from `broken` to `locked`. Create a new "
				+ "object instead with `new Lock()`", "FINAL_STATE `l` is in state `broken`, where none of its methods "
				+ "with state refinements can be called"), hints("Lock.java", 17));
		assertEquals(Optional.of(ErrorCategory.PATH_DEPENDENT_STATE), at("Worker.java", 20).getCategory());
		assertEquals(List.of(Hint.Kind.PATH_DEPENDENT_STATE, Hint.Kind.GUARD, Hint.Kind.DECIDING_ARGUMENT),
				at("Worker.java", 20).getHints().stream().map(Hint::kind).toList());
		assertEquals("GUARD Guard this call with `if (w.isBusy())`; inside it, `mode(w) == busy`", hints("Worker.java", 20).get(1));
		assertEquals("DECIDING_ARGUMENT `w.take(boolean urgent)` on line 19 decides the state of `w`: with `urgent == true`, "
				+ "this call would be allowed", hints("Worker.java", 20).get(2));
		assertEquals("DECIDING_ARGUMENT `new Valve(boolean wide)` on line 18 decides the state of `v`: with `wide == true`, "
				+ "this call would be allowed", hints("Valve.java", 19).get(1));
	}

	@Test
	void loops() {
		// In Rooms, 17 is close on a second pass through the loop of twice, 30 is pass after a
		// loop that may or may not have closed the door, 39 is close after the previous iteration
		// ended closed, and 49 is t, whose total is 0+1+2+3+4 = 10, not 0.
		assertEquals(List.of("StateRefinementError:17", "StateRefinementError:30", "StateRefinementError:39",
				"RefinementError:49"), found("Rooms.java"));
		assertEquals(Optional.of(ErrorCategory.PATH_DEPENDENT_STATE), at("Rooms.java", 30).getCategory());
	}

	@Test
	void contextView() {
		// a is found by internal name; its main refinement is the annotation's _ > 10 with _
		// replaced by a.
		VariableDTO a = context.localVars().stream().filter(v -> v.internalName().equals("a")).findFirst().orElseThrow();
		assertEquals(List.of("int", "a > 10", 26), List.of(a.type(), a.mainRefinement(), a.position().line()));
		assertTrue(context.localVars().stream().map(VariableDTO::name).toList().containsAll(List.of("price", "count", "n")));
		assertEquals("stock", context.globalVars().get(0).name());
		// Ghost state names from every state set, in declaration order; names repeat when separate
		// sets share them, as idle and busy do.
		assertEquals(List.of("open", "closed", "locked", "broken", "idle", "busy", "on", "off", "shut", "half", "full",
				"idle", "busy"),
				context.ghosts().stream().map(g -> g.name()).toList());
		assertEquals("Percentage", context.aliases().get(0).name());
		assertTrue(context.fileScopes().keySet().stream().anyMatch(f -> f.endsWith("Shop.java")));
		String shown = new Gson().toJson(Stream.concat(context.localVars().stream(), context.globalVars().stream())
				.map(v -> v.displayName() + v.refinement()).toList());
		// Neither instance or generated names nor a Shop. class qualifier may show in any display
		// name or refinement of the context view.
		assertFalse(INTERNAL.matcher(shown).find() || shown.contains("Shop."), shown);
	}

	@Test
	void stateMachineView() {
		List<StateMachine> door = run.machines().get(WORKSPACE.resolve("Door.java"));
		// Door has one state set, listed in declaration order.
		assertEquals(List.of("open", "closed"), door.get(0).states());
		// containsAll rather than equality, so the test does not depend on transition order or on
		// any further transitions.
		assertTrue(door.get(0).transitions().stream().map(t -> t.from() + "-" + t.label() + "->" + t.to()).toList()
				.containsAll(List.of("open-close->closed", "closed-reopen->open", "open-pass->open")));
		// The constructor's to state open becomes the target of the initial transition.
		assertEquals("open", door.get(0).initialTransitions().get(0).to());
		List<StateMachine> machine = run.machines().get(WORKSPACE.resolve("Machine.java"));
		// Machine's two named sets give one machine each, in declaration order.
		assertEquals(List.of("mode", "power"), machine.stream().map(StateMachine::stateSetName).toList());
		// A file without state sets maps to an empty list.
		assertEquals(List.of(), run.machines().get(WORKSPACE.resolve("Shop.java")));
	}

	@Test
	void externalRefinements() {
		Verifier.Result external = Verifier.verify(Path.of("src/test/resources/external"));
		// Sorted as strings, so Shelf.java:14 comes before Shelf.java:9.
		assertEquals(List.of("ExternalClassNotFoundWarning Missing.java:3", "ExternalMethodNotFoundWarning VectorRefinements.java:14",
				"RefinementError Builders.java:17", "RefinementError Shelf.java:14", "RefinementError Shelf.java:9"),
				Stream.concat(external.errors().stream(), external.warnings().stream()).map(LJDiagnostic.class::cast)
						.map(d -> d.getClass().getSimpleName() + " " + d.getPosition().getFile().getName() + ":"
								+ d.getPosition().getLine()).sorted().toList());
	}
}
