/*
 * Turns a context history's variables and refinements into the strings shown in the context view.
 * The factory of() scans local then global variables once: names that are not generated become the
 * shown names, while generated names and every name a refinement mentions go to a second list, and
 * each generated variable's refinements are grouped as its facts. From those facts it works out,
 * for each generated name, either that it is unconstrained or the single value it is equated to,
 * and it keeps the ghost states with their distinct parent sets. format() then inlines the values,
 * drops unconstrained conjuncts, rewrites state values in set form and prints with the display
 * names.
 */
package dtos.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ixsara.processor.context.ContextHistory;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.processor.context.RefinedVariable;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.StateValues;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.Var;
import ixsara.rj_language.ast.formatter.DisplayNames;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.utils.GeneratedNames;

/**
 * Display rules for the context view:
 * <ul>
 * <li>user variables and generated variables are named through
 * {@link DisplayNames};</li>
 * <li>a generated variable equated to a single value becomes that value, and
 * such values are inlined repeatedly into the refinement;</li>
 * <li>a generated variable whose facts are all {@code true} stands for an
 * unconstrained value, and the conjuncts that mention it are dropped;</li>
 * <li>state values are rendered in set form over the known ghost states.</li>
 * </ul>
 */
public final class ContextDisplay {

	private final DisplayNames names;
	private final List<GhostState> states;
	/**
	 * Distinct non-null parents of the ghost states, in first-seen order; passed with the states
	 * to the set-form conversion.
	 */
	private final List<GhostFunction> stateSets;
	/**
	 * Generated name to the one expression it is equated to; filled only for names whose every
	 * fact is an equality with that name.
	 */
	private final Map<String, Expression> generatedValues;
	/**
	 * Generated names whose facts all satisfy isBooleanTrue; these never receive an entry in
	 * generatedValues.
	 */
	private final Set<String> unconstrained;

	private ContextDisplay(DisplayNames names, List<GhostState> states,
			Map<String, Expression> generatedValues, Set<String> unconstrained) {
		this.names = names;
		this.states = states;
		this.stateSets = states.stream().map(GhostState::getParent).filter(Objects::nonNull).distinct().toList();
		this.generatedValues = generatedValues;
		this.unconstrained = unconstrained;
	}

	public static ContextDisplay of(ContextHistory history) {
		List<RefinedVariable> variables =
				Stream.concat(history.getLocalVars().stream(), history.getGlobalVars().stream()).toList();

		List<String> shown = new ArrayList<>();
		List<String> others = new ArrayList<>();
		Map<String, List<Expression>> generatedFacts = new HashMap<>();
		for (RefinedVariable variable : variables) {
			Expression refinement = variable.getRefinement().getExpression();
			// Appends every name this refinement mentions, generated or not, to others, which is
			// later passed to DisplayNames alongside the shown names; duplicates are not removed.
			refinement.getVariableNames(others);
			if (!GeneratedNames.isGenerated(variable.getName())) {
				shown.add(variable.getName());
			} else {
				others.add(variable.getName());
				// If a generated name appears more than once, each of its refinements is added as
				// another fact.
				generatedFacts.computeIfAbsent(variable.getName(), name -> new ArrayList<>()).add(refinement);
			}
		}

		Map<String, Expression> values = new HashMap<>();
		Set<String> unconstrained = new HashSet<>();
		generatedFacts.forEach((name, facts) -> {
			// The all-true test runs first, so an unconstrained name is never also given a value.
			if (facts.stream().allMatch(Expression::isBooleanTrue)) {
				unconstrained.add(name);
			} else {
				valueOf(name, facts).ifPresent(value -> values.put(name, value));
			}
		});

		// The ghost states are copied into a new list before being kept.
		return new ContextDisplay(DisplayNames.of(shown, others, history::lineOf),
				new ArrayList<>(history.getGhosts()), values, unconstrained);
	}

	public String name(String variable) {
		return names.get(variable);
	}

	public String format(Predicate refinement) {
		// Inlining runs before dropping, so an inlined value that itself mentions an unconstrained
		// name causes its conjunct to be dropped as well.
		Expression expression = withoutUnconstrained(inlineGenerated(refinement.getExpression()));
		return ExpressionFormatter.format(StateValues.toSetForm(expression, states, stateSets), names);
	}

	/**
	 * Succeeds only when every fact equates the name to something and all of them give the same
	 * expression by equals; for example, facts g == 3 and 3 == g give 3, while g == 3 and g == 4
	 * give empty, as does any fact like g > 0.
	 */
	private static Optional<Expression> valueOf(String name, List<Expression> facts) {
		Set<Expression> values = new HashSet<>();
		for (Expression fact : facts) {
			Optional<Expression> value = equatedTo(name, fact);
			if (value.isEmpty()) {
				return Optional.empty();
			}
			values.add(value.get());
		}
		return values.size() == 1 ? values.stream().findFirst() : Optional.empty();
	}

	private static Optional<Expression> equatedTo(String name, Expression fact) {
		// Only a top-level == is recognised, with the name on either side; a side that still
		// mentions the name, as in g == g + 1, is rejected, since substituting it would bring the
		// name back.
		if (fact instanceof BinaryExpression equality && equality.getOperator().equals("==")) {
			Var variable = new Var(name);
			Expression other = variable.equals(equality.getFirstOperand()) ? equality.getSecondOperand()
					: variable.equals(equality.getSecondOperand()) ? equality.getFirstOperand() : null;
			return (other == null || mentions(other, name)) ? Optional.empty() : Optional.of(other);
		}
		return Optional.empty();
	}

	private Expression inlineGenerated(Expression expression) {
		// Each pass substitutes one generated name and then re-scans, because an inlined value may
		// mention other generated names; the size + 1 bound stops the loop when values refer to
		// each other in a cycle, such as g == h and h == g.
		for (int i = 0; i <= generatedValues.size(); i++) {
			Optional<String> generated =
					variablesOf(expression).stream().filter(generatedValues::containsKey).findFirst();
			if (generated.isEmpty()) {
				break;
			}
			expression = expression.substitute(new Var(generated.get()), generatedValues.get(generated.get()));
		}
		return expression;
	}

	/**
	 * Keeps only conjuncts that mention no unconstrained name and rejoins them left to right with
	 * &&, giving the literal true if none remain; for example, x > 0 && y == u with u
	 * unconstrained becomes x > 0.
	 */
	private Expression withoutUnconstrained(Expression expression) {
		return expression.getConjuncts().stream()
				.filter(conjunct -> variablesOf(conjunct).stream().noneMatch(unconstrained::contains))
				.reduce((left, right) -> new BinaryExpression(left, "&&", right))
				.orElse(new LiteralBoolean(true));
	}

	private static boolean mentions(Expression expression, String name) {
		return variablesOf(expression).contains(name);
	}

	private static List<String> variablesOf(Expression expression) {
		List<String> variables = new ArrayList<>();
		expression.getVariableNames(variables);
		return variables;
	}

}
