package ixsara.processor.refinement_checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.SourceReference;
import ixsara.diagnostics.categories.ErrorCategory;
import ixsara.diagnostics.errors.RefinementError;
import ixsara.processor.context.CallResult;
import ixsara.processor.context.Context;
import ixsara.processor.context.RefinedVariable;
import ixsara.processor.context.Variable;
import ixsara.processor.context.VariableInstance;
import ixsara.rj_language.ast.AliasInvocation;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.Var;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.rj_language.opt.VCSimplificationUtils;
import ixsara.utils.Utils;

import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtConstructor;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.declaration.CtType;

/**
 * Builds the notes attached to an error about what each value is known to satisfy,
 * from the refinement of one of its declaration sites.
 */
final class OriginNotes {

	private OriginNotes() {
	}

	/**
	 * Notes pointing at every unrefined parameter the error depends on
	 * @param error     the refinement error
	 * @param checked   the element the checker was checking when the error appeared
	 * @param context   the context in which the error occurred
	 * @return List of "is a parameter of ... with no refinement" notes, or an empty list
	 *         unless every variable of the error is such a parameter
	 */
	static List<SourceReference> unrefinedParameters(RefinementError error, CtElement checked, Context context) {
		Optional<CtExecutable<?>> method = enclosingMethod(checked);
		// distinct() stops a variable that appears several times in the expected refinement from
		// getting duplicate notes.
		List<String> variables = error.getExpected().getVariableNames().stream().distinct().toList();
		// Notes are produced only for errors of UNKNOWN category inside a method or constructor.
		if (error.getCategory().filter(ErrorCategory.UNKNOWN::equals).isEmpty() || method.isEmpty()
				|| variables.isEmpty()) {
			return List.of();
		}
		List<SourceReference> notes = new ArrayList<>();
		for (String variable : variables) {
			Optional<CtParameter<?>> parameter = method.get().getParameters().stream()
					.filter(p -> p.getSimpleName().equals(variable)).findFirst();
			if (parameter.isEmpty() || !parameter.get().getPosition().isValidPosition()
					|| !(context.getVariableByName(variable) instanceof Variable declared)
					|| !declared.getMainRefinement().isBooleanTrue() || isRefined(parameter.get(), context)) {
				// A single variable that is not an unrefined parameter cancels every note, so
				// partial explanations are never shown.
				return List.of();
			}
			SourcePosition position = parameter.get().getPosition();
			String line = "line " + position.getLine();
			String note = String.format("Origin: %s, %s is a parameter of %s with no refinement",
					line, Code.of(error.getDisplayNames().get(variable)), Code.of(signature(method.get())));
			notes.add(SourceReference.of(note, line, position));
		}
		return notes;
	}

	/**
	 * Notes with the guarantees of each returned value that caused the error.
	 * @param error     the refinement error
	 * @param context   the context in which the error occurred
	 * @return List of origin notes with the guarantees of every involved returned value
	 */
	static List<SourceReference> returnedValues(RefinementError error, Context context) {
		List<SourceReference> notes = new ArrayList<>();
		for (String variable : error.getExpected().getVariableNames().stream().distinct().toList()) {
			if (!(context.getVariableByName(variable) instanceof VariableInstance instance)
					|| instance.getReturnedBy().isEmpty()
					|| context.getVariableFromInstance(instance) != null) {
				continue;
			}
			CallResult call = instance.getReturnedBy().get();
			SourcePosition declared = call.function().getPlacementInCode() == null ? null
					: call.function().getPlacementInCode().getAnnotationPosition();
			// A note needs a printable file and line, so functions without a valid annotation
			// position are skipped.
			if (declared == null || !declared.isValidPosition() || declared.getFile() == null) {
				continue;
			}
			Expression guaranteed = withoutGhostDefinitions(call.returned().getExpression(), variable, error, context);
			// A guarantee that mentions internal instances would print names the user cannot
			// relate to the code, so it is dropped.
			if (!namesOnlyCodeVariables(guaranteed, context)) {
				continue;
			}
			String value = ExpressionFormatter.format(new Var(variable), error.getDisplayNames());
			String says = VCSimplificationUtils.isTrue(guaranteed)
					? "guarantees nothing about " + Code.of(value)
					: "guarantees only " + Code.of(ExpressionFormatter.format(
							guaranteed.substitute(new Var("_"), new Var(variable)), error.getDisplayNames()));
			String place = declared.getFile().getName() + ":" + declared.getLine();
			notes.add(SourceReference.of(String.format("Origin: %s, %s %s", place, Code.of(value), says), place, declared));
		}
		return notes;
	}

	/**
	 * Removes the conjuncts of the form {@code _ == ghost(...)} whose ghost function is mentioned nowhere
	 * else in the refinement, nor in the expected refinement, nor in the found facts other than as the same
	 * definition for the variable.
	 */
	private static Expression withoutGhostDefinitions(Expression refinement, String variable, RefinementError error,
			Context context) {
		List<Expression> facts = VCSimplificationUtils.factsOf(refinement);
		List<Expression> known = VCSimplificationUtils
				.factsOf(error.getFound().getOriginal().getImplication().toPredicate().getExpression());
		// kept starts at true, so a refinement whose facts are all dropped reports "guarantees
		// nothing".
		Expression kept = new LiteralBoolean(true);
		for (Expression fact : facts) {
			// A definition such as `_ == size(this)` is dropped only when the ghost is
			// user-defined and nothing else relies on it.
			boolean definesGhost = ghostDefined(fact)
					.filter(ghost -> isGhost(ghost.getName(), context))
					.filter(ghost -> facts.stream().noneMatch(other -> other != fact && applies(other, ghost.getName())))
					.filter(ghost -> !applies(error.getExpected().getExpression(), ghost.getName()))
					.filter(ghost -> known.stream().noneMatch(
							other -> applies(other, ghost.getName()) && !definesGhostAs(other, ghost, variable)))
					.isPresent();
			if (!definesGhost) {
				kept = VCSimplificationUtils.isTrue(kept) ? fact : new BinaryExpression(kept, "&&", fact);
			}
		}
		return kept;
	}

	/** Whether the expression invokes the named function, or contains an alias invocation. */
	private static boolean applies(Expression expression, String name) {
		// Any alias invocation counts as a use, because its body may call the ghost.
		return (expression instanceof FunctionInvocation invocation && invocation.getName().equals(name)) || (expression
				instanceof AliasInvocation
				|| expression.getChildren().stream().anyMatch(child -> applies(child, name)));
	}

	/** Whether the name is a non-builtin ghost function or a ghost state without a parent. */
	private static boolean isGhost(String name, Context context) {
		// Ghost states with a parent are excluded; only top-level states and ghost functions
		// qualify.
		return !Utils.isBuiltin(name) && (context.getGhosts().stream().anyMatch(g -> g.matches(name))
				|| context.getGhostStates().stream().anyMatch(g -> g.getParent() == null && g.matches(name)));
	}

	/**
	 * Whether the refinement speaks only about variables of the checked code,
	 * i.e., variables or instances that map back to one.
	 */
	private static boolean namesOnlyCodeVariables(Expression refinement, Context context) {
		List<String> variables = new ArrayList<>();
		refinement.getVariableNames(variables);
		// The wildcard "_" stands for the value itself, so it is never treated as an unknown
		// variable.
		return variables.stream().filter(name -> !"_".equals(name)).allMatch(name -> {
			RefinedVariable found = context.getVariableByName(name);
			return found instanceof Variable
					|| found instanceof VariableInstance instance && context.getVariableFromInstance(instance) != null;
		});
	}

	private static boolean definesGhostAs(Expression fact, Expression ghost, String variable) {
		// This accepts either operand order, for example `r == g(...)` or `g(...) == r`.
		return fact instanceof BinaryExpression equality && "==".equals(equality.getOperator())
				&& (equality.getFirstOperand().equals(new Var(variable)) && equality.getSecondOperand().equals(ghost)
						|| equality.getSecondOperand().equals(new Var(variable))
								&& equality.getFirstOperand().equals(ghost));
	}

	private static Optional<FunctionInvocation> ghostDefined(Expression fact) {
		if (!(fact instanceof BinaryExpression equality) || !"==".equals(equality.getOperator())) {
			return Optional.empty();
		}
		Expression left = equality.getFirstOperand();
		Expression right = equality.getSecondOperand();
		if (isWildcard(left) && right instanceof FunctionInvocation ghost) {
			return Optional.of(ghost);
		}
		if (isWildcard(right) && left instanceof FunctionInvocation leftGhost) {
			return Optional.of(leftGhost);
		}
		return Optional.empty();
	}

	private static boolean isWildcard(Expression expression) {
		return expression instanceof Var var && "_".equals(var.getName());
	}

	/** Whether the parameter carries an explicit refinement. */
	private static boolean isRefined(CtParameter<?> parameter, Context context) {
		// The annotation is matched by qualified name, so an explicit @Refinement counts even if
		// its predicate is trivial.
		if (parameter.getAnnotations().stream()
				.anyMatch(a -> a.getAnnotationType().getQualifiedName().equals("ixsara.specification.Refinement"))) {
			return true;
		}
		CtExecutable<?> method = parameter.getParent();
		int index = method.getParameters().indexOf(parameter);
		String owner = method.getParent(CtType.class).getQualifiedName();
		// Constructors are registered as "<init>", so that name is used to match them.
		String name = method instanceof CtConstructor ? "<init>" : method.getSimpleName();
		List<String> types = method.getParameters().stream().map(p -> p.getType().getQualifiedName()).toList();
		// Overloads are told apart by comparing the full list of parameter type names, with null
		// kept for unknown types.
		return context.getCtxFunctions().stream().filter(f -> owner.equals(f.getTargetClass())
				&& name.equals(Utils.getSimpleName(f.getName()))
				&& types.equals(f.getArguments().stream()
						.map(a -> a.getType() == null ? null : a.getType().getQualifiedName()).toList()))
				.anyMatch(f -> !f.getArguments().get(index).getMainRefinement().isBooleanTrue());
	}

	private static Optional<CtExecutable<?>> enclosingMethod(CtElement element) {
		CtElement parent = element.getParent();
		// The search starts at the parent, so a checked element that is itself a method does not
		// count as its own enclosing method.
		while (parent != null && !(parent instanceof CtMethod) && !(parent instanceof CtConstructor)) {
			parent = parent.getParent();
		}
		return Optional.ofNullable((CtExecutable<?>) parent);
	}

	private static String signature(CtExecutable<?> method) {
		String name = method instanceof CtConstructor<?> constructor
				? constructor.getDeclaringType().getSimpleName()
				: method.getSimpleName();
		// The signature lists simple type names, for example `push(int, String)`.
		return name + method.getParameters().stream().map(p -> p.getType().getSimpleName())
				.collect(Collectors.joining(", ", "(", ")"));
	}
}
