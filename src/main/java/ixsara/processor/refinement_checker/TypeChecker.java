package ixsara.processor.refinement_checker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.LJDiagnostic;
import ixsara.diagnostics.TranslationTable;
import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.errors.RefinementError;
import ixsara.diagnostics.warnings.LJWarning;
import ixsara.diagnostics.warnings.UnsatisfiableRefinementWarning;
import ixsara.processor.VCImplication;
import ixsara.processor.context.Context;
import ixsara.processor.context.RefinedVariable;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.StateValues;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.Var;
import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.rj_language.opt.VCSimplificationResult;
import ixsara.rj_language.opt.VCSimplificationUtils;
import ixsara.smt.SMTEvaluator;
import ixsara.utils.GeneratedNames;

import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtLiteral;
import spoon.reflect.code.CtNewArray;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.factory.Factory;
import spoon.reflect.reference.CtTypeReference;

/**
 * What the checkers share: the run's context and diagnostics, the reading of refinements from
 * annotations, and the question whether what is known implies what a value needs.
 */
public class TypeChecker {

	protected final Context context;
	protected final Factory factory;
	/** Keyed by kind and place: a loop checks its body more than once, and only the last pass counts. */
	private final Map<String, LJError> errors = new LinkedHashMap<>();
	private final Map<String, LJWarning> warnings = new LinkedHashMap<>();
	/** The class whose code is being read, for `this` in refinements. */
	protected CtTypeReference<?> thisType;

	public TypeChecker(Context context, Factory factory) {
		this.context = context;
		this.factory = factory;
	}

	public Context getContext() {
		return context;
	}

	public Factory getFactory() {
		return factory;
	}

	public List<LJError> getErrors() {
		return new ArrayList<>(errors.values());
	}

	public List<LJWarning> getWarnings() {
		return new ArrayList<>(warnings.values());
	}

	public void report(LJDiagnostic diagnostic) {
		SourcePosition p = diagnostic.getPosition();
		// A diagnostic with no usable position is told apart by its message, so distinct unplaced
		// ones do not replace each other. Re-putting a key replaces the value but keeps its
		// original place in the map's order.
		String key = diagnostic.getClass().getName() + "@" + diagnostic.getFile() + ":"
				+ (p == null || !p.isValidPosition() ? diagnostic.getMessage() : p.getSourceStart());
		// A diagnostic that is neither an error nor a warning is dropped.
		if (diagnostic instanceof LJError error)
			errors.put(key, error);
		else if (diagnostic instanceof LJWarning warning)
			warnings.put(key, warning);
	}

	/** The user's API is matched by simple name, so a wildcard import the model cannot resolve still counts. */
	public static List<CtAnnotation<?>> annotations(CtElement element, String name) {
		return element.getAnnotations().stream()
				.filter(a -> a.getAnnotationType().getSimpleName().equals(name)).toList();
	}

	/** The strings of an annotation's value, one per element of an array. */
	public static List<String> strings(CtAnnotation<?> annotation, String key) {
		return strings(annotation.getValues().get(key));
	}

	private static List<String> strings(CtExpression<?> value) {
		if (value instanceof CtNewArray<?> array)
			return array.getElements().stream().flatMap(e -> strings(e).stream()).toList();
		// A constant expression is folded to its literal. A value that does not fold, or an absent
		// key, gives no strings.
		CtExpression<?> literal = value == null || value instanceof CtLiteral ? value : value.partiallyEvaluate();
		return literal instanceof CtLiteral<?> l && l.getValue() != null ? List.of(l.getValue().toString()) : List.of();
	}

	/** The annotation's value, null when absent or empty. */
	public static String string(CtAnnotation<?> annotation, String key) {
		// Blank strings are skipped, so an array yields its first non-blank element.
		return strings(annotation, key).stream().filter(s -> !s.isBlank()).findFirst().orElse(null);
	}

	/** The {@code @Refinement} of an element, null when it has none. */
	protected static String declaredRefinement(CtElement element) {
		return annotations(element, "Refinement").stream().map(a -> string(a, "value")).filter(Objects::nonNull)
				.findFirst().orElse(null);
	}

	/**
	 * Parses a refinement in which `_` is a value of the given type (none when null), with states
	 * written as set values read as states. A faulty refinement is reported at the element and read as
	 * true, so checking goes on; so is one no value satisfies, when {@code declared}.
	 */
	public Predicate refinement(String text, CtElement at, CtTypeReference<?> valueType, boolean declared) {
		if (text == null)
			return new Predicate();
		// The scope holds `_` only for this parse, and the finally block closes it even when
		// parsing fails.
		context.enterContext();
		try {
			if (valueType != null)
				context.addVarToContext("_", valueType, new Predicate(), null);
			Predicate parsed = new Predicate(states().toShorthand(Predicate.parse(text).getExpression()));
			SMTEvaluator smt = new SMTEvaluator(context);
			smt.typeCheck(parsed);
			// Satisfiability is asked only for declared refinements. State refinements pass false
			// and get no such warning.
			if (declared && !smt.satisfiable(parsed))
				report(new UnsatisfiableRefinementWarning(String.format("No value satisfies the refinement %s",
						Code.of(text)), at.getPosition()));
			return parsed;
		} catch (LJError e) {
			report(e.at(at.getPosition()));
			// The true predicate stands in for the faulty text, so the element is still checked.
			return new Predicate();
		} finally {
			context.exitContext();
		}
	}

	/** States of objects whose type is known are read against that type's sets only. */
	protected StateValues states() {
		return new StateValues(context.getGhostStates(), name -> context.getVariableByName(name) != null,
				argument -> typeOf(argument).map(type -> set -> isOf(type, set.getPrefix())));
	}

	private Optional<CtTypeReference<?>> typeOf(Expression argument) {
		if (!(argument instanceof Var var))
			return Optional.empty();
		RefinedVariable variable = context.getVariableByName(var.getName());
		// A variable in context wins over the `this` fallback. An unknown name gives no type, and
		// its states are then not narrowed to a class.
		return Optional.ofNullable(variable != null ? variable.getType() : "this".equals(var.getName()) ? thisType : null);
	}

	/** Whether objects of the type belong to the class: it or one of its subclasses. */
	public boolean isOf(CtTypeReference<?> type, String className) {
		return type != null && (type.getQualifiedName().equals(className)
				|| type.isSubtypeOf(factory.Type().createReference(className)));
	}

	/**
	 * Whether what is known implies the expected refinement. When not, a RefinementError at the
	 * element with the facts behind it; checking goes on.
	 */
	protected boolean check(Predicate expected, CtElement at) {
		SMTEvaluator smt = new SMTEvaluator(context);
		Predicate facts = context.facts();
		try {
			if (smt.implies(facts, expected))
				return true;
			// If the facts and the expectation can hold together, the error is UNKNOWN. If they
			// contradict, it gets no category.
			Optional<ErrorCategory> category = smt.satisfiable(Predicate.createConjunction(facts, expected))
					? Optional.of(ErrorCategory.UNKNOWN) : Optional.empty();
			VCImplication chain = foundChain(expected);
			DisplayNames names = displayNames(expected, chain);
			VCSimplificationResult found = VCSimplificationUtils.simplify(chain);
			String message = String.format("Refinement %s is not satisfied; found %s",
					Code.of(ExpressionFormatter.format(expected.getExpression(), names)),
					Code.of(ExpressionFormatter.format(found.getImplication().toPredicate().getExpression(), names)));
			RefinementError error = new RefinementError(message, at.getPosition(), expected, found, table(chain), names,
					category);
			OriginNotes.unrefinedParameters(error, at, context).forEach(error::addReference);
			OriginNotes.returnedValues(error, context).forEach(error::addReference);
			report(error);
		} catch (LJError e) {
			report(e.at(at.getPosition()));
		}
		return false;
	}

	/** The variables a predicate depends on, through their refinements, as a chain ending in true. */
	public VCImplication foundChain(Predicate goal) {
		// A breadth-first walk from the goal's names through each refinement's names. The add
		// guards against cycles and repeats, and names not in context are skipped.
		Set<String> relevant = new LinkedHashSet<>();
		List<String> pending = new ArrayList<>(goal.getVariableNames());
		while (!pending.isEmpty()) {
			String name = pending.remove(0);
			RefinedVariable variable = context.getVariableByName(name);
			if (variable != null && relevant.add(name))
				pending.addAll(variable.getRefinement().getVariableNames());
		}
		VCImplication chain = new VCImplication(new Predicate());
		List<String> ordered = new ArrayList<>(relevant);
		// Building from the back keeps discovery order. A goal on x, whose refinement names y,
		// gives x, then y, then true.
		for (int i = ordered.size() - 1; i >= 0; i--) {
			RefinedVariable variable = context.getVariableByName(ordered.get(i));
			VCImplication binder = new VCImplication(variable.getName(), variable.getType(), variable.getRefinement());
			binder.setNext(chain);
			chain = binder;
		}
		return chain;
	}

	public DisplayNames displayNames(Predicate expected, VCImplication chain) {
		List<String> shown = expected.getVariableNames().stream().filter(n -> !GeneratedNames.isGenerated(n)).toList();
		List<String> others = new ArrayList<>(chain.toPredicate().getVariableNames());
		for (VCImplication n = chain; n != null; n = n.getNext())
			if (n.hasBinder())
				others.add(n.getName());
		return DisplayNames.of(shown, others, context.getHistory()::lineOf);
	}

	public TranslationTable table(VCImplication chain) {
		TranslationTable table = new TranslationTable();
		for (VCImplication n = chain; n != null; n = n.getNext())
			if (n.hasBinder() && context.getVariableByName(n.getName()).getPlacementInCode() != null)
				table.put(n.getName(), context.getVariableByName(n.getName()).getPlacementInCode());
		return table;
	}

	/**
	 * The found facts as the user is shown them: generated values put where they are used, and what
	 * that leaves trivially true dropped.
	 */
	public Predicate shownFound(Predicate found, Predicate expected) {
		// Each fact that gives the value of a generated name not in the expectation is removed,
		// and that value is put into the remaining facts.
		List<Expression> facts = new ArrayList<>(VCSimplificationUtils.factsOf(found.getExpression()));
		for (int i = 0; i < facts.size(); i++) {
			Expression fact = facts.get(i);
			Optional<String> generated = new Predicate(fact).getVariableNames().stream()
					.filter(n -> GeneratedNames.isGenerated(n) && !expected.getVariableNames().contains(n)
							&& VCSimplificationUtils.valueOf(n, fact) != null)
					.findFirst();
			if (generated.isEmpty())
				continue;
			Expression value = VCSimplificationUtils.valueOf(generated.get(), fact);
			// Stepping back revisits the slot the removal shifted a fact into.
			facts.remove(i--);
			facts.replaceAll(f -> f.substitute(new Var(generated.get()), value));
		}
		// Dropped facts leave true behind, and an empty list gives true.
		return facts.stream().filter(f -> !f.isBooleanTrue()).map(Predicate::new)
				.reduce(new Predicate(), Predicate::createConjunction);
	}

	/** Renames all at once, so a parameter named like an argument is not renamed twice. */
	public static Predicate bind(Predicate predicate, List<String> from, List<String> to) {
		Predicate bound = predicate;
		// Renaming one by one would chain. With from [a, b] and to [b, c], a would become b and
		// then c. Through placeholders the result is b, c. `to` must be at least as long as
		// `from`.
		for (int i = 0; i < from.size(); i++)
			bound = bound.substituteVariable(from.get(i), "#bind_" + i);
		for (int i = 0; i < from.size(); i++)
			bound = bound.substituteVariable("#bind_" + i, to.get(i));
		return bound;
	}
}
