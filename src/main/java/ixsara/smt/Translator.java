/*
 * Translates refinement trees into Z3 terms inside one Z3 context, looking up variable types,
 * ghosts, ghost states and aliases in the Context. expr dispatches on the node class. Variables
 * and ghost functions are declared once and cached, so repeated mentions share one symbol and
 * values() can list the variables for a model. Aliases and states are expanded by substituting
 * arguments into their bodies and translating the result, while arguments() checks the arguments
 * of alias, state and ghost calls and widens ints to reals. Unknown names and sort mismatches are
 * thrown as diagnostics errors that quote the offending code.
 */
package ixsara.smt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.errors.ArgumentMismatchError;
import ixsara.diagnostics.errors.InvalidRefinementError;
import ixsara.diagnostics.errors.NotFoundError;
import ixsara.processor.context.Alias;
import ixsara.processor.context.Context;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.processor.context.RefinedVariable;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.AliasInvocation;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.rj_language.ast.UnaryExpression;
import ixsara.rj_language.ast.Var;
import ixsara.utils.Pair;
import ixsara.utils.Utils;

import spoon.reflect.reference.CtTypeReference;

/**
 * Refinements to Z3 terms within one Z3 context. Declarations are cached so that every mention of a variable or
 * ghost in a query is the same Z3 symbol; states and aliases are inlined, having no meaning of their own.
 */
final class Translator {

	private final com.microsoft.z3.Context z3;
	private final Context context;
	/** In order of first mention, which is the order a counterexample lists them. */
	private final Map<String, Expr<?>> variables = new LinkedHashMap<>();
	private final Map<String, FuncDecl<?>> ghosts = new HashMap<>();

	Translator(com.microsoft.z3.Context z3, Context context) {
		this.z3 = z3;
		this.context = context;
	}

	com.microsoft.z3.Context z3() {
		return z3;
	}

	/**
	 * A refinement must translate to a Z3 boolean. x + 1, for instance, yields an Int term and is
	 * rejected here.
	 */
	BoolExpr bool(Predicate p) {
		if (expr(p.getExpression()) instanceof BoolExpr b)
			return b;
		throw new InvalidRefinementError(Code.of(p.toString()) + " is not a boolean expression", null);
	}

	/**
	 * Evaluates every variable met so far with model completion on, so a variable the model leaves
	 * free still gets a value. Entries are listed in first-mention order.
	 */
	Counterexample values(Model model) {
		return new Counterexample(variables.entrySet().stream()
				.map(e -> new Pair<>(e.getKey(), model.eval(e.getValue(), true).toString())).toList());
	}

	/**
	 * Any Expression subclass not listed here reaches the final throw.
	 */
	private Expr<?> expr(Expression e) {
		if (e instanceof LiteralInt i)
			return z3.mkInt(i.getValue());
		if (e instanceof LiteralBoolean b)
			return z3.mkBool(b.getValue());
		if (e instanceof Var v)
			return variable(v.getName());
		if (e instanceof UnaryExpression u)
			return unary(u);
		if (e instanceof BinaryExpression b)
			return binary(b);
		if (e instanceof AliasInvocation a)
			return alias(a);
		if (e instanceof FunctionInvocation f)
			return invocation(f);
		throw new InvalidRefinementError("Unsupported expression " + Code.of(e.toDisplayString()), null);
	}

	/**
	 * computeIfAbsent declares a constant only on the first mention. When the lookup fails, the
	 * exception escapes the lambda and nothing is cached.
	 */
	private Expr<?> variable(String name) {
		return variables.computeIfAbsent(name, n -> {
			RefinedVariable v = context.getVariableByName(n);
			if (v == null)
				throw notFound(n);
			return z3.mkConst(n, sort(v.getType()));
		});
	}

	private static NotFoundError notFound(String name) {
		return new NotFoundError(Code.of(name) + " is not a variable, ghost or alias in scope", null);
	}

	/** Java's numeric types collapse to Int or Real; all objects share one sort, as refinements only compare them. */
	private Sort sort(CtTypeReference<?> type) {
		// A null type takes the default branch, so a value of unknown type is treated as an
		// object.
		return switch (type == null ? "" : type.getQualifiedName()) {
		case "int", "long", "short", "byte", "char", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
				"java.lang.Byte", "java.lang.Character" -> z3.getIntSort();
		case "boolean", "java.lang.Boolean" -> z3.getBoolSort();
		case "double", "float", "java.lang.Double", "java.lang.Float" -> z3.getRealSort();
		default -> z3.mkUninterpretedSort("Object");
		};
	}

	/**
	 * The operand is translated first, so an error inside it is reported before the operator is
	 * checked. ! needs a boolean and - needs a number.
	 */
	private Expr<?> unary(UnaryExpression u) {
		Expr<?> x = expr(u.getExpression());
		if (u.getOp().equals("!") && x instanceof BoolExpr b)
			return z3.mkNot(b);
		if (u.getOp().equals("-") && x instanceof ArithExpr<?> a)
			return z3.mkUnaryMinus(a);
		throw new InvalidRefinementError("Cannot apply " + Code.of(u.getOp()) + " to " + kind(x) + " in "
				+ Code.of(u.toDisplayString()), null);
	}

	/**
	 * Both operands are translated up front. && and || on two booleans are handled first. Two
	 * numbers then allow arithmetic, comparisons and equality after widening. Otherwise only ==
	 * and != between terms of the same sort, such as two objects or two booleans, get through.
	 */
	private Expr<?> binary(BinaryExpression b) {
		Expr<?> l = expr(b.getFirstOperand()), r = expr(b.getSecondOperand());
		String op = b.getOperator();
		if (l instanceof BoolExpr x && r instanceof BoolExpr y && (op.equals("&&") || op.equals("||")))
			return op.equals("&&") ? z3.mkAnd(x, y) : z3.mkOr(x, y);
		if (l instanceof ArithExpr && r instanceof ArithExpr) {
			ArithExpr<?> x = widen(l, r), y = widen(r, l);
			switch (op) {
			case "+": return z3.mkAdd(x, y);
			case "-": return z3.mkSub(x, y);
			case "*": return z3.mkMul(x, y);
			case "/": return z3.mkDiv(x, y);
			case "<": return z3.mkLt(x, y);
			case "<=": return z3.mkLe(x, y);
			case ">": return z3.mkGt(x, y);
			case ">=": return z3.mkGe(x, y);
			case "==": return z3.mkEq(x, y);
			case "!=": return z3.mkNot(z3.mkEq(x, y));
			// % is built only between two ints. With a real operand the switch falls out to the
			// error below, as does any unlisted operator on numbers, such as && on numbers.
			case "%":
				if (x instanceof IntExpr i && y instanceof IntExpr j)
					return z3.mkMod(i, j);
			}
		} else if ((op.equals("==") || op.equals("!=")) && l.getSort().equals(r.getSort()))
			return op.equals("==") ? z3.mkEq(l, r) : z3.mkNot(z3.mkEq(l, r));
		throw new InvalidRefinementError("Cannot apply " + Code.of(op) + " to " + kind(l) + " and " + kind(r)
				+ " in " + Code.of(b.toDisplayString()), null);
	}

	/** Z3 does not mix Int with Real; Java widens the int side, and so does this. */
	private ArithExpr<?> widen(Expr<?> x, Expr<?> other) {
		// For 1 + 2.5 the left Int becomes a Real, while widen(r, l) leaves 2.5 as it is. Two ints
		// stay ints, so 7 / 2 stays integer division.
		return x instanceof IntExpr i && !(other instanceof IntExpr) ? z3.mkInt2Real(i) : (ArithExpr<?>) x;
	}

	/**
	 * Names Z3 sorts in Java terms for error messages. The shared object sort and any other sort
	 * show as object.
	 */
	private static String kind(Expr<?> e) {
		return switch (e.getSort().getSortKind()) {
		case Z3_INT_SORT -> "int";
		case Z3_REAL_SORT -> "double";
		case Z3_BOOL_SORT -> "boolean";
		default -> "object";
		};
	}

	/**
	 * The alias is found by its full or simple name. Its arguments are checked, and then its body
	 * is translated with the arguments substituted in.
	 */
	private Expr<?> alias(AliasInvocation a) {
		String name = a.getName();
		Alias alias = context.getAliases().stream()
				.filter(x -> x.name().equals(name) || x.name().equals(Utils.getSimpleName(name))).findFirst()
				.orElseThrow(() -> notFound(name));
		// The argument count is matched against the parameter types here, before the loops below
		// index the parameters by argument position.
		arguments(name, alias.parameterTypes(), alias.parameterNames(), a.getArgs());
		// Renamed first, so an argument that mentions another parameter is not substituted again.
		Expression body = alias.body().getExpression();
		// With parameters (a, b) and the call Alias(b, 1), a and b first become %param0 and
		// %param1, then b and 1. Substituting directly would turn a into b and then into 1.
		for (int i = 0; i < a.getArgs().size(); i++)
			body = body.substitute(new Var(alias.parameterNames().get(i)), new Var("%param" + i));
		for (int i = 0; i < a.getArgs().size(); i++)
			body = body.substitute(new Var("%param" + i), a.getArgs().get(i));
		return expr(body);
	}

	/**
	 * A builtin call needs exactly one argument and translates to that argument's own term.
	 * Otherwise a ghost state of that name takes priority over a ghost function, and the first
	 * argument's type, when known, chooses among declarations that share the name.
	 */
	private Expr<?> invocation(FunctionInvocation f) {
		String name = f.getName();
		List<Expression> args = f.getArgs();
		if (Utils.isBuiltin(name)) {
			if (args.size() != 1)
				throw new ArgumentMismatchError(Code.of(name) + " takes 1 argument, got " + args.size(), null);
			return expr(args.get(0));
		}
		CtTypeReference<?> type = args.isEmpty() ? null : typeOf(args.get(0));
		List<GhostState> states = matching(context.getGhostStates(), name);
		if (!states.isEmpty()) {
			GhostState state = pick(states, type);
			arguments(name, state.getParametersTypes(), null, args);
			// The state is inlined: its refinement is translated with this replaced by the first
			// argument, so no Z3 declaration is made for it.
			return expr(state.getRefinement().getExpression().substitute(new Var("this"), args.get(0)));
		}
		List<GhostFunction> found = matching(context.getGhosts(), name);
		if (found.isEmpty())
			throw notFound(name);
		GhostFunction ghost = pick(found, type);
		List<Expr<?>> values = arguments(name, ghost.getParametersTypes(), null, args);
		// Declared once per qualified name with the parameter and return sorts, so every
		// application in a query uses the same function symbol. The values were already widened to
		// fit those sorts.
		FuncDecl<?> decl = ghosts.computeIfAbsent(ghost.getQualifiedName(), n -> z3.mkFuncDecl(n,
				ghost.getParametersTypes().stream().map(this::sort).toArray(Sort[]::new), sort(ghost.getReturnType())));
		return z3.mkApp(decl, values.toArray(Expr<?>[]::new));
	}

	private static <G extends GhostFunction> List<G> matching(List<G> ghosts, String name) {
		return ghosts.stream().filter(g -> g.matches(name)).toList();
	}

	/** Classes may declare ghosts of the same name; the argument's class decides, then its supertypes. */
	private static <G extends GhostFunction> G pick(List<G> found, CtTypeReference<?> type) {
		// With a single candidate, or an argument of unknown type, the first candidate is taken.
		// Otherwise the choice goes to an exact class match, then to the first candidate whose
		// class the argument's type is a subtype of, and finally back to the first.
		if (found.size() == 1 || type == null)
			return found.get(0);
		return found.stream().filter(g -> g.getPrefix().equals(type.getQualifiedName())).findFirst()
				.or(() -> found.stream()
						.filter(g -> type.isSubtypeOf(type.getFactory().Type().createReference(g.getPrefix())))
						.findFirst())
				.orElse(found.get(0));
	}

	/**
	 * Only a variable in scope, or a one-argument builtin wrapped around such an expression,
	 * yields a type. Anything else gives null, which leaves pick to its fallback.
	 */
	private CtTypeReference<?> typeOf(Expression e) {
		if (e instanceof Var v && context.getVariableByName(v.getName()) != null)
			return context.getVariableByName(v.getName()).getType();
		if (e instanceof FunctionInvocation f && Utils.isBuiltin(f.getName()) && f.getArgs().size() == 1)
			return typeOf(f.getArgs().get(0));
		return null;
	}

	/** Translated arguments, ints widened where reals are expected; names (nullable) only make the message clearer. */
	private List<Expr<?>> arguments(String name, List<CtTypeReference<?>> types, List<String> names,
			List<Expression> args) {
		List<Expr<?>> values = args.stream().<Expr<?>>map(this::expr).toList();
		List<Sort> sorts = types.stream().map(this::sort).toList();
		// An argument fits when its sort equals the parameter's sort, or when it is an Int where a
		// Real is expected. A count mismatch fails at once.
		boolean fits = values.size() == sorts.size() && IntStream.range(0, sorts.size()).allMatch(i -> values.get(i)
				.getSort().equals(sorts.get(i)) || values.get(i) instanceof IntExpr && sorts.get(i).equals(z3.getRealSort()));
		if (!fits) {
			String takes = IntStream.range(0, types.size())
					.mapToObj(i -> types.get(i).getSimpleName() + (names == null ? "" : " " + names.get(i)))
					.collect(Collectors.joining(", "));
			// A count mismatch is reported as the number given, e.g. got 1. A sort mismatch lists
			// each argument with its kind, e.g. got (boolean b, int 3).
			String got = values.size() != sorts.size() ? String.valueOf(values.size())
					: IntStream.range(0, values.size()).mapToObj(i -> kind(values.get(i)) + " "
							+ args.get(i).toDisplayString()).collect(Collectors.joining(", ", "(", ")"));
			throw new ArgumentMismatchError(Code.of(name) + " takes " + types.size() + " argument"
					+ (types.size() == 1 ? "" : "s") + " (" + takes + "), got " + got, null);
		}
		// Only ints headed for a non-Int parameter are converted, which after the fit check means
		// a Real parameter.
		return IntStream.range(0, values.size()).<Expr<?>>mapToObj(
				i -> values.get(i) instanceof IntExpr n && !sorts.get(i).equals(z3.getIntSort()) ? z3.mkInt2Real(n)
						: values.get(i)).toList();
	}
}
