package ixsara;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.warnings.LJWarning;
import ixsara.fsm.StateMachine;
import ixsara.processor.context.Context;
import ixsara.processor.context.ContextHistory;
import ixsara.processor.refinement_checker.RefinementTypeChecker;
import ixsara.processor.state_machine.StateMachineBuilder;
import ixsara.rj_language.ast.formatter.ArgumentDisplayNames;
import ixsara.rj_language.ast.formatter.FieldDisplayNames;
import ixsara.specification.Refinement;

import spoon.Launcher;
import spoon.reflect.declaration.CtType;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * The verifier's entry: checks every Java file under a path and gives what the run found.
 */
public final class Verifier {

	/** @param machines the state machines of the classes of each file, for the editor's diagram */
	public record Result(List<LJError> errors, List<LJWarning> warnings, ContextHistory history,
			Map<Path, List<StateMachine>> machines) {
	}

	private Verifier() {
	}

	/** Runs share static display names and machines, so one run at a time. */
	public static synchronized Result verify(Path path) {
		// A missing path fails before any static state is cleared, leaving the previous run's
		// state intact.
		if (!Files.exists(path))
			throw new IllegalArgumentException("Nothing to verify at " + path);
		// Cleared before building, so names and machines of an earlier run do not leak into this
		// one.
		FieldDisplayNames.clear();
		ArgumentDisplayNames.clear();
		StateMachineBuilder.clear();
		Launcher launcher = new Launcher();
		launcher.addInputResource(path.toString());
		// Without a classpath, code that refers to unknown libraries still yields a model.
		launcher.getEnvironment().setNoClasspath(true);
		launcher.getEnvironment().setComplianceLevel(17);
		// A type declared twice under the path does not stop the model build.
		launcher.getEnvironment().setIgnoreDuplicateDeclarations(true);
		// The annotation jar is on the source classpath so refinements resolve to their real
		// types.
		launcher.getEnvironment().setSourceClasspath(new String[] { specification() });
		launcher.buildModel();
		ContextHistory history = new ContextHistory();
		RefinementTypeChecker checker = new RefinementTypeChecker(new Context(history), launcher.getFactory());
		checker.check(launcher.getModel());
		Map<Path, List<StateMachine>> machines = new HashMap<>();
		// Switched off after the check and before the views are built, so only the check itself is
		// recorded.
		checker.getContext().setRecording(false);
		// Types without a source file are skipped. Several types in one file add to the same list,
		// keyed by absolute normalized path.
		for (CtType<?> type : launcher.getModel().getElements(new TypeFilter<CtType<?>>(CtType.class)))
			if (type.getPosition().getFile() != null)
				machines.computeIfAbsent(type.getPosition().getFile().toPath().toAbsolutePath().normalize(), f -> new ArrayList<>())
						.addAll(StateMachineBuilder.view(checker, type.getQualifiedName(), type.getReference(), type));
		return new Result(checker.getErrors(), checker.getWarnings(), history, machines);
	}

	/** Where the user's annotations are, so the model resolves them whatever the imports. */
	private static String specification() {
		try {
			// This is the jar or directory that holds Refinement.
			return Path.of(Refinement.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI()).toString();
		} catch (URISyntaxException e) {
			// Rethrown unchecked, so verify declares no checked exception.
			throw new IllegalStateException(e);
		}
	}
}
