package ixsara.rj_language.opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import ixsara.processor.VCImplication;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.Var;
import ixsara.utils.GeneratedNames;

/** Simplifies the found facts of an error for display; each step is kept so the user can retrace it. */
public final class VCSimplificationUtils {

	private VCSimplificationUtils() {
	}

	public static List<Expression> factsOf(Expression expression) {
		return expression.getConjuncts();
	}

	public static boolean isTrue(Expression expression) {
		// True only when every conjunct is the literal true; x == x does not count.
		return factsOf(expression).stream().allMatch(Expression::isBooleanTrue);
	}

	/** The original, then one result per step that changed something, the last one returned. */
	public static VCSimplificationResult simplify(VCImplication original) {
		VCSimplificationResult result = new VCSimplificationResult(original, null, null);
		result = step(result, "generated variables equal to a value substituted", VCSimplificationUtils::inlineGenerated);
		return step(result, "true facts dropped", VCSimplificationUtils::dropTrue);
	}

	private static VCSimplificationResult step(VCSimplificationResult previous, String label,
			UnaryOperator<List<VCImplication>> simplification) {
		// Steps get a copied list, so removing from it leaves before intact for the comparison.
		List<VCImplication> before = nodes(previous.getImplication());
		List<VCImplication> after = simplification.apply(new ArrayList<>(before));
		// An unchanged step returns previous itself, so no result is labelled with a step that did
		// nothing.
		return shape(before).equals(shape(after)) ? previous
				: new VCSimplificationResult(link(after), previous, label);
	}

	/** Temporaries are noise to the user: {@code #ret_7 == e} is removed and e put where #ret_7 was. */
	private static List<VCImplication> inlineGenerated(List<VCImplication> nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			VCImplication node = nodes.get(i);
			// Only bound, generated names are inlined, so a user's x == 5 stays visible.
			Expression value = node.hasBinder() && GeneratedNames.isGenerated(node.getName())
					? valueOf(node.getName(), node.getRefinement().getExpression()) : null;
			if (value == null)
				continue;
			// i-- makes the outer loop revisit this index, which now holds the next node, so
			// consecutive temporaries are all inlined. Only nodes after the removed one are
			// rewritten.
			nodes.remove(i--);
			for (int j = i + 1; j < nodes.size(); j++) {
				VCImplication later = nodes.get(j);
				nodes.set(j, new VCImplication(later.getName(), later.getType(),
						new Predicate(later.getRefinement().getExpression().substitute(new Var(node.getName()), value))));
			}
		}
		return nodes;
	}

	/** The value a fact {@code name == e} gives the name, null when it gives none or e mentions the name. */
	public static Expression valueOf(String name, Expression refinement) {
		// Only a top-level == counts, so #t == 5 && p gives null.
		if (!(refinement instanceof BinaryExpression b) || !b.getOperator().equals("=="))
			return null;
		Var var = new Var(name);
		// Either side may hold the name, so 5 == #t gives 5.
		Expression value = var.equals(b.getFirstOperand()) ? b.getSecondOperand()
				: var.equals(b.getSecondOperand()) ? b.getFirstOperand() : null;
		List<String> mentioned = new ArrayList<>();
		if (value != null)
			value.getVariableNames(mentioned);
		// A fact such as #t == #t + 1 gives null, since inlining it would not remove the name.
		return mentioned.contains(name) ? null : value;
	}

	/** Drops true conjuncts, and binders left with nothing to say; the last node stays. */
	private static List<VCImplication> dropTrue(List<VCImplication> nodes) {
		List<VCImplication> kept = new ArrayList<>();
		for (VCImplication node : nodes) {
			// Remaining facts are rejoined left-nested with &&: a && true && b becomes a && b, and
			// all-true facts become true.
			Expression facts = factsOf(node.getRefinement().getExpression()).stream()
					.filter(f -> !f.isBooleanTrue())
					.reduce((a, b) -> new BinaryExpression(a, "&&", b)).orElse(new LiteralBoolean(true));
			// Nodes without a binder are kept even when reduced to true.
			if (!node.hasBinder() || !facts.isBooleanTrue())
				kept.add(new VCImplication(node.getName(), node.getType(), new Predicate(facts)));
		}
		return kept;
	}

	/** Unlinked copies of the nodes, so steps can rearrange them freely. */
	private static List<VCImplication> nodes(VCImplication chain) {
		List<VCImplication> nodes = new ArrayList<>();
		for (VCImplication n = chain; n != null; n = n.getNext())
			nodes.add(new VCImplication(n.getName(), n.getType(), n.getRefinement()));
		return nodes;
	}

	private static VCImplication link(List<VCImplication> nodes) {
		for (int i = 0; i + 1 < nodes.size(); i++)
			nodes.get(i).setNext(nodes.get(i + 1));
		// An empty list gives null.
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	private static List<List<Object>> shape(List<VCImplication> nodes) {
		// Compared by name and refinement only. Next links are rebuilt by link, so they do not
		// count.
		return nodes.stream().map(n -> Arrays.<Object>asList(n.getName(), n.getRefinement())).toList();
	}
}
