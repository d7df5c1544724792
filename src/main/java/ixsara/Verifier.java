package ixsara;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.warnings.LJWarning;
import ixsara.processor.context.Context;
import ixsara.processor.context.ContextHistory;
import ixsara.processor.refinement_checker.RefinementTypeChecker;
import ixsara.processor.state_machine.StateMachineBuilder;
import ixsara.rj_language.ast.formatter.ArgumentDisplayNames;
import ixsara.rj_language.ast.formatter.FieldDisplayNames;

import spoon.Launcher;

/**
 * The verifier's entry: checks every Java file under a path and gives what the run found.
 */
public final class Verifier {

	public record Result(List<LJError> errors, List<LJWarning> warnings, ContextHistory history) {
	}

	private Verifier() {
	}

	/** Runs share static display names and machines, so one run at a time. */
	public static synchronized Result verify(Path path) {
		if (!Files.exists(path))
			throw new IllegalArgumentException("Nothing to verify at " + path);
		FieldDisplayNames.clear();
		ArgumentDisplayNames.clear();
		StateMachineBuilder.clear();
		Launcher launcher = new Launcher();
		launcher.addInputResource(path.toString());
		launcher.getEnvironment().setNoClasspath(true);
		launcher.getEnvironment().setComplianceLevel(17);
		launcher.getEnvironment().setIgnoreDuplicateDeclarations(true);
		launcher.getEnvironment().setSourceClasspath(new String[] { specification() });
		launcher.buildModel();
		ContextHistory history = new ContextHistory();
		RefinementTypeChecker checker = new RefinementTypeChecker(new Context(history), launcher.getFactory());
		checker.check(launcher.getModel());
		return new Result(checker.getErrors(), checker.getWarnings(), history);
	}

	/** Where the user's annotations are, so the model resolves them whatever the imports. */
	private static String specification() {
		try {
			return Path.of(ixsara.specification.Refinement.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI()).toString();
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
