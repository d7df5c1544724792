/*
 * Checks a Spoon model against its refinement annotations in three passes over every type except
 * type parameters. The first pass reads class-level aliases, ghosts and state sets. The second
 * turns field and method signatures into globals and RefinedFunctions stored in the Context. The
 * third walks the bodies statement by statement, turning each expression into a term over the
 * names of the current VariableInstances and making a new instance at each write. Branches and
 * loops save and restore the Context's map of current instances, the completes flag skips code
 * after a return, throw, break or continue, and typestate work goes through TypestateChecker and
 * the innermost loop's LoopTypestates.
 */
package ixsara.processor.refinement_checker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.errors.SyntaxError;
import ixsara.processor.context.Alias;
import ixsara.processor.context.CallResult;
import ixsara.processor.context.Context;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.PlacementInCode;
import ixsara.processor.context.RefinedFunction;
import ixsara.processor.context.RefinedVariable;
import ixsara.processor.context.Variable;
import ixsara.processor.context.VariableInstance;
import ixsara.processor.refinement_checker.object_checkers.TypestateChecker;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.rj_language.ast.UnaryExpression;
import ixsara.rj_language.ast.Var;
import ixsara.rj_language.ast.formatter.ArgumentDisplayNames;
import ixsara.rj_language.ast.formatter.FieldDisplayNames;
import ixsara.utils.GeneratedNames;
import ixsara.utils.Utils;

import spoon.reflect.CtModel;
import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtBlock;
import spoon.reflect.code.CtBreak;
import spoon.reflect.code.CtCatch;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtContinue;
import spoon.reflect.code.CtDo;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtFor;
import spoon.reflect.code.CtForEach;
import spoon.reflect.code.CtIf;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtLiteral;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtLoop;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtReturn;
import spoon.reflect.code.CtStatement;
import spoon.reflect.code.CtThisAccess;
import spoon.reflect.code.CtThrow;
import spoon.reflect.code.CtTry;
import spoon.reflect.code.CtTypeAccess;
import spoon.reflect.code.CtUnaryOperator;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.code.CtVariableWrite;
import spoon.reflect.code.CtWhile;
import spoon.reflect.code.UnaryOperatorKind;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtConstructor;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtField;
import spoon.reflect.declaration.CtModifiable;
import spoon.reflect.declaration.CtType;
import spoon.reflect.declaration.CtTypeParameter;
import spoon.reflect.factory.Factory;
import spoon.reflect.reference.CtExecutableReference;
import spoon.reflect.reference.CtFieldReference;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * Checks the refinements of a model: class-level declarations first, then every signature (so a
 * call is checked before its callee's body is), then the bodies, statement by statement, with
 * each value a term over the instances of the variables it reads.
 */
public class RefinementTypeChecker extends TypeChecker {

	/**
	 * Group 1 is the name, group 2 the text up to the first closing parenthesis, and group 3 the
	 * text between the next opening brace and the last closing brace; DOTALL lets the body span
	 * lines. For example, "Pos(int x) { x > 0 }" gives "Pos", "int x" and " x > 0 ".
	 */
	private static final Pattern ALIAS = Pattern.compile("\\s*(\\w+)\\s*\\(([^)]*)\\)\\s*\\{(.*)\\}\\s*", Pattern.DOTALL);

	private final TypestateChecker typestates = new TypestateChecker(this);
	/**
	 * Set by body to the function whose body is being walked; the return case reads its return
	 * refinement.
	 */
	private RefinedFunction method;
	/** Whether the statement just checked can be followed: no return, throw, break or continue ended it. */
	private boolean completes = true;
	/**
	 * The typestate tracker of the innermost loop being walked, which break and continue report
	 * to; loop saves the outer one and puts it back, and it is null outside loops.
	 */
	private LoopTypestates loop;

	public RefinementTypeChecker(Context context, Factory factory) {
		super(context, factory);
	}

	/**
	 * All signatures are registered before any body is walked, so function() finds the
	 * RefinedFunction of a method declared in a type that comes later in the model.
	 */
	public void check(CtModel model) {
		List<CtType<?>> types = model.getElements(new TypeFilter<CtType<?>>(CtType.class)).stream()
				.filter(t -> !(t instanceof CtTypeParameter)).toList();
		types.forEach(this::readClass);
		types.forEach(this::readSignatures);
		types.forEach(this::checkBodies);
	}

	/** The class an element's refinements are about: the one named by @ExternalRefinementsFor, or its own. */
	private String owner(CtType<?> type) {
		// The first @ExternalRefinementsFor with a non-null value wins; without one, the type is
		// about itself.
		return annotations(type, "ExternalRefinementsFor").stream().map(a -> string(a, "value"))
				.filter(Objects::nonNull).findFirst().orElse(type.getQualifiedName());
	}

	private void readClass(CtType<?> type) {
		String owner = owner(type);
		// thisType is reset in each pass because the passes run type by type, and ghost and
		// signature read it; for an external type it names the refined class, not the declaring
		// one.
		thisType = factory.Type().createReference(owner);
		// An external type is read only when typestates.external accepts it; otherwise none of its
		// aliases, ghosts or state sets are read.
		if (!owner.equals(type.getQualifiedName()) && !typestates.external(type, owner))
			return;
		for (CtAnnotation<?> a : annotations(type, "RefinementAlias"))
			alias(string(a, "value"), a);
		for (CtAnnotation<?> a : annotations(type, "Ghost"))
			for (String ghost : strings(a, "value"))
				ghost(ghost, owner, a);
		typestates.readStateSets(type, owner);
	}

	/** {@code Name(int p, ...) { body }} */
	private void alias(String text, CtElement at) {
		// A null annotation value is matched as the empty string, so it fails to match and is
		// reported instead of throwing.
		Matcher m = ALIAS.matcher(text == null ? "" : text);
		if (!m.matches()) {
			report(new SyntaxError(String.format("Could not parse the alias `%s`: expected `Name(type p, ...) { refinement }`",
					text), at.getPosition()));
			return;
		}
		List<String> names = new ArrayList<>();
		List<CtTypeReference<?>> types = new ArrayList<>();
		// Only entries of exactly two tokens, "type name", become parameters; any other entry is
		// dropped without a report. "Empty()" splits to one empty entry and so gets no parameters.
		for (String parameter : m.group(2).split(",")) {
			String[] parts = parameter.trim().split("\\s+");
			if (parts.length == 2) {
				types.add(factory.Type().createReference(parts[0]));
				names.add(parts[1]);
			}
		}
		// The parameters exist only while the body is parsed, so its names resolve; the alias
		// keeps their names and types, not the variables.
		context.enterContext();
		for (int i = 0; i < names.size(); i++)
			context.addVarToContext(names.get(i), types.get(i), new Predicate(), null);
		Predicate body = refinement(m.group(3), at, null, false);
		context.exitContext();
		Alias alias = new Alias(m.group(1), names, types, body);
		context.addAlias(alias);
		context.getHistory().getAliases().add(alias);
	}

	/** {@code int size}: a function of the class's objects. */
	private void ghost(String text, String owner, CtElement at) {
		// Exactly two tokens are required: "int size" becomes a ghost named size that takes one
		// argument of the owner's type and returns int.
		String[] parts = text.trim().split("\\s+");
		if (parts.length != 2) {
			report(new SyntaxError(String.format("Could not parse the ghost `%s`: expected `type name`", text),
					at.getPosition()));
			return;
		}
		context.addGhostFunction(new GhostFunction(parts[1], owner, List.of(thisType),
				factory.Type().createReference(parts[0])));
	}

	private void readSignatures(CtType<?> type) {
		String owner = owner(type);
		thisType = factory.Type().createReference(owner);
		boolean external = !owner.equals(type.getQualifiedName());
		// An external type's own fields are not registered, because only the refined class's
		// members matter there.
		if (!external)
			for (CtField<?> field : type.getFields()) {
				// Fields are keyed by the declaring class's simple name, e.g. "Account.balance",
				// so equal field names in two classes do not collide in the globals.
				String name = fieldKey(field.getReference());
				Predicate declared = refinement(declaredRefinement(field), field, field.getType(), true);
				// The declared refinement speaks of "_", which is rewritten to the field key
				// before the field is registered as a global.
				context.addGlobalVariableToContext(name, field.getType(), declared.substituteVariable("_", name), field);
			}
		for (CtExecutable<?> executable : executables(type)) {
			// In an external type, a method named like the refined class's simple name counts as
			// its constructor; for example, refining java.net.Socket, a method Socket(...) becomes
			// "<init>".
			boolean constructor = executable instanceof CtConstructor
					|| external && executable.getSimpleName().equals(Utils.getSimpleName(owner));
			if (external && !typestates.externalMethod(executable, owner, constructor))
				continue;
			signature(executable, owner, constructor, external);
		}
	}

	private static List<CtExecutable<?>> executables(CtType<?> type) {
		List<CtExecutable<?>> executables = new ArrayList<>(type.getMethods());
		if (type instanceof CtClass<?> c)
			executables.addAll(c.getConstructors());
		return executables;
	}

	private void signature(CtExecutable<?> executable, String owner, boolean constructor, boolean external) {
		// A constructor's result is the object itself, so it is typed as the refined class.
		CtTypeReference<?> returnType = constructor ? thisType : executable.getType();
		// A temporary scope holds this and every parameter before any refinement is parsed, so a
		// parameter's refinement may name a later parameter and the return refinement may name all
		// of them.
		context.enterContext();
		context.addVarToContext("this", thisType, new Predicate(), null);
		RefinedFunction function = new RefinedFunction(constructor ? "<init>" : executable.getSimpleName(), owner,
				returnType, null);
		executable.getParameters().forEach(p -> context.addVarToContext(p.getSimpleName(), p.getType(), new Predicate(), null));
		for (var parameter : executable.getParameters()) {
			// "_" becomes the parameter's name; the argument Variable keeps this as its declared
			// refinement, which body and checkArguments later read.
			Predicate declared = refinement(declaredRefinement(parameter), parameter, parameter.getType(), true)
					.substituteVariable("_", parameter.getSimpleName());
			context.getVariableByName(parameter.getSimpleName()).setRefinement(declared);
			function.getArguments().add(new Variable(parameter.getSimpleName(), parameter.getType(), declared));
		}
		// The return refinement stays over "_", which is replaced at each return and each call.
		function.setRefinement(refinement(declaredRefinement(executable), executable, returnType, false));
		typestates.readStates(function, executable);
		context.exitContext();
		if (!external)
			function.setPlacementInCode(PlacementInCode.of(executable));
		// The metadata hands checkBodies this exact object, without a lookup by name.
		executable.putMetadata("refined_function", function);
		context.addFunctionToContext(function);
		context.getHistory().getMethods().add(function);
	}

	private void checkBodies(CtType<?> type) {
		// External types carry only signatures; their bodies are never checked.
		if (!owner(type).equals(type.getQualifiedName()))
			return;
		thisType = type.getReference();
		for (CtField<?> field : type.getFields())
			if (field.getDefaultExpression() != null) {
				// Each field initializer starts with no current instances and in its own scope, so
				// it reads every variable by its declared name.
				context.restoreInstances(Map.of());
				context.enterContext();
				assign(fieldKey(field.getReference()), field.getDefaultExpression(), field, null);
				context.exitContext();
			}
		for (CtExecutable<?> executable : executables(type))
			if (executable.getBody() != null && !executable.isImplicit())
				body(executable, (RefinedFunction) executable.getMetadata("refined_function"));
	}

	private void body(CtExecutable<?> executable, RefinedFunction function) {
		method = function;
		// Every body starts with no current instances: a variable reads as its own name, with its
		// declared refinement, until it is first written.
		context.restoreInstances(Map.of());
		context.enterContext();
		// Static methods get no "this"; for the others, the fresh this variable is handed to the
		// typestate checker together with the function.
		if (!(executable instanceof CtModifiable m && m.isStatic()))
			typestates.enterMethod(function, context.addVarToContext("this", thisType, new Predicate(), null),
					executable);
		for (int i = 0; i < executable.getParameters().size(); i++) {
			var parameter = executable.getParameters().get(i);
			// Index i works because signature filled the function's arguments in the order of
			// getParameters; the body's parameters take the refinement stored there.
			context.addVarToContext(parameter.getSimpleName(), parameter.getType(),
					function.getArguments().get(i).getMainRefinement(), parameter);
		}
		// The previous body may have ended on a return, which left completes false.
		completes = true;
		statement(executable.getBody());
		context.exitContext();
	}

	/**
	 * Records each block's source range per file as "line:col-endLine:endCol", e.g. "12:5-20:6";
	 * the set drops repeats.
	 */
	private void scope(CtElement element) {
		SourcePosition p = element.getPosition();
		if (p.isValidPosition() && p.getFile() != null)
			context.getHistory().getFileScopes().computeIfAbsent(p.getFile().getPath(), f -> new LinkedHashSet<>())
					.add(p.getLine() + ":" + p.getColumn() + "-" + p.getEndLine() + ":" + p.getEndColumn());
	}

	private void statement(CtStatement statement) {
		if (statement instanceof CtBlock<?> block) {
			scope(block);
			context.enterContext();
			// Once a statement does not complete, the remaining statements of the block are
			// skipped as unreachable.
			for (CtStatement s : block.getStatements())
				if (completes)
					statement(s);
			context.exitContext();
		} else if (statement instanceof CtLocalVariable<?> local) {
			// The variable is declared before its initializer is assigned, so assign finds it and
			// checks the initial value against its refinement.
			Predicate declared = refinement(declaredRefinement(local), local, local.getType(), true);
			context.addVarToContext(local.getSimpleName(), local.getType(),
					declared.substituteVariable("_", local.getSimpleName()), local);
			if (local.getDefaultExpression() != null)
				assign(local.getSimpleName(), local.getDefaultExpression(), local, null);
		} else if (statement instanceof CtIf branch) {
			// The condition is translated once, before either branch, and both paths share the
			// same term.
			branch(branch, term(branch.getCondition()), () -> statement(branch.getThenStatement()),
					() -> { if (branch.getElseStatement() != null) statement(branch.getElseStatement()); });
		} else if (statement instanceof CtReturn<?> ret) {
			Expression value = ret.getReturnedExpression() == null ? null : term(ret.getReturnedExpression());
			// With refinement "_ > 0", "return x + 1" is checked as x#3 + 1 > 0, with this as its
			// current instance; a refinement that is plainly true is not checked.
			if (value != null && method != null && !method.getRefReturn().isBooleanTrue())
				check(new Predicate(method.getRefReturn().getExpression().substitute(new Var("_"), value))
						.substituteVariable("this", current("this")), ret);
			completes = false;
		} else if (statement instanceof CtThrow thrown) {
			term(thrown.getThrownExpression());
			completes = false;
		} else if (statement instanceof CtBreak || statement instanceof CtContinue) {
			// Outside any loop there is no tracker to record to, but the statement still ends the
			// block.
			if (loop != null)
				record(statement instanceof CtBreak ? loop::recordBreak : loop::recordContinue, statement);
			completes = false;
		} else if (statement instanceof CtLoop l) {
			loop(l);
		} else if (statement instanceof CtTry t) {
			// Each catch body is walked as reachable, starting from whatever instances the try
			// body left, and the code after the try is always treated as reachable.
			statement(t.getBody());
			for (CtCatch c : t.getCatchers()) {
				completes = true;
				statement(c.getBody());
			}
			completes = true;
			if (t.getFinalizer() != null)
				statement(t.getFinalizer());
		} else if (statement instanceof CtExpression<?> expression) {
			// Expression statements such as calls, assignments and i++ are translated only for the
			// instances, checks and state changes they make; the term itself is dropped.
			term(expression);
		}
	}

	/**
	 * Lets LoopTypestates steps that throw LJError be passed to record.
	 */
	private interface LoopStep {
		void run() throws LJError;
	}

	/**
	 * A failing loop step becomes a report at the element's position, and the walk goes on.
	 */
	private void record(LoopStep step, CtElement at) {
		try {
			step.run();
		} catch (LJError e) {
			report(e.at(at.getPosition()));
		}
	}

	/** Each branch under its condition; after both, each variable is what the branch taken made it. */
	private void branch(CtElement at, Expression condition, Runnable then, Runnable otherwise) {
		// Both paths start from the same instances, each in its own scope with its condition, or
		// the negation of that condition, assumed.
		Map<String, VariableInstance> before = context.saveInstances();
		Map<String, VariableInstance> afterThen = path(condition, then);
		boolean thenCompletes = completes;
		context.restoreInstances(before);
		Map<String, VariableInstance> afterElse = path(new UnaryExpression("!", condition), otherwise);
		boolean elseCompletes = completes;
		completes = thenCompletes || elseCompletes;
		// When only one path completes, the code after the branch continues with that path's
		// instances. When neither completes, the else path's instances stay and completes is
		// false.
		if (!thenCompletes || !elseCompletes) {
			context.restoreInstances(thenCompletes ? afterThen : afterElse);
			return;
		}
		// For if (c) y = 1; else y = 2, with y#3 and y#4 made by the two paths, the join makes y#5
		// known as (c && y#5 == y#3) || (!c && y#5 == y#4).
		Set<String> changed = new LinkedHashSet<>(afterThen.keySet());
		changed.addAll(afterElse.keySet());
		for (String name : changed) {
			VariableInstance a = afterThen.get(name), b = afterElse.get(name);
			if (a == b)
				continue;
			// The current map only holds instances with a parent, so the cast gets a real
			// variable.
			RefinedVariable variable = (a != null ? a : b).getParent();
			VariableInstance joined = instance((Variable) variable, at);
			Var x = new Var(joined.getName());
			joined.setRefinement(new Predicate(new BinaryExpression(
					new BinaryExpression(condition, "&&", equal(x, a, name)), "||",
					new BinaryExpression(new UnaryExpression("!", condition), "&&", equal(x, b, name)))));
		}
	}

	private static Expression equal(Var x, VariableInstance instance, String name) {
		// A path with no instance of the variable leaves it at its declared name.
		return new BinaryExpression(x, "==", new Var(instance == null ? name : instance.getName()));
	}

	/**
	 * The snapshot is taken before the scope closes: the assumed condition disappears, while the
	 * instances stay in the scopes of their variables.
	 */
	private Map<String, VariableInstance> path(Expression condition, Runnable code) {
		context.enterContext();
		assume(condition);
		completes = true;
		code.run();
		Map<String, VariableInstance> after = context.saveInstances();
		context.exitContext();
		return after;
	}

	/**
	 * The condition becomes the refinement of a fresh boolean variable, so it is part of what is
	 * known until the innermost scope closes.
	 */
	private void assume(Expression condition) {
		context.addVarToContext(GeneratedNames.fresh("cond", context.nextCounter()), factory.Type().booleanPrimitiveType(),
				new Predicate(condition), null);
	}

	/**
	 * The body is checked from the states joined at the loop head until they stop growing; what the
	 * loop changes keeps only what its condition and refinements say.
	 */
	private void loop(CtLoop l) {
		// This scope holds the for-init variables and lasts for the whole loop.
		context.enterContext();
		if (l instanceof CtFor f)
			f.getForInit().forEach(this::statement);
		Set<String> changed = new LinkedHashSet<>();
		// Every write anywhere in the loop, nested ones included, counts as a change.
		l.getElements(new TypeFilter<>(CtVariableWrite.class)).forEach(w -> changed.add(name(w)));
		// an object changes only through calls with state refinements
		l.getElements(new TypeFilter<CtInvocation<?>>(CtInvocation.class)).stream()
				.filter(i -> function(i.getExecutable()).filter(f -> !f.getAllStates().isEmpty()).isPresent())
				.map(CtInvocation::getTarget).filter(t -> t instanceof CtVariableAccess || t instanceof CtThisAccess)
				.forEach(t -> changed.add(name(t)));
		// Names the context does not know at the loop head, such as locals declared in the body,
		// are not tracked across iterations.
		changed.removeIf(n -> context.getVariableByName(n) == null);
		LoopTypestates states;
		try {
			// If the tracker cannot be built, the loop is reported and its body is not walked.
			states = new LoopTypestates(this, l, changed);
		} catch (LJError e) {
			report(e.at(l.getPosition()));
			context.exitContext();
			return;
		}
		LoopTypestates outer = loop;
		loop = states;
		do {
			states.startIteration();
			// Untracked changed variables get a new instance that knows only their declared
			// refinement, so the body is checked for any iteration; e.g. an unrefined i with i = i
			// + 1 in the body is unknown at each head.
			changed.stream().filter(n -> !states.tracked().contains(n)).forEach(n -> forgetChanges(n, new Predicate(), l));
			completes = true;
			context.enterContext();
			// In while, for and for-each loops, the exit is recorded and the condition assumed
			// before the body; a do-while reads its condition after the body, without assuming it.
			if (!(l instanceof CtDo)) {
				record(states::recordExit, l);
				Expression condition = condition(l);
				if (condition != null)
					assume(condition);
			}
			statement(l.getBody());
			// The for-update runs only when the body completes; a continue is recorded by the
			// tracker instead.
			if (l instanceof CtFor f && completes)
				f.getForUpdate().forEach(this::statement);
			record(() -> states.endBody(completes), l);
			if (l instanceof CtDo) {
				condition(l);
				record(states::recordExit, l);
			}
			record(states::recordNextIteration, l);
			context.exitContext();
		} while (!states.reachedFixpoint());
		states.finishLoop();
		loop = outer;
		// After the loop, the code that follows also knows only the declared refinements of the
		// changed variables.
		changed.stream().filter(n -> !states.tracked().contains(n)).forEach(n -> forgetChanges(n, new Predicate(), l));
		completes = true;
		context.exitContext();
		// Only while and do-while loops get their exit condition, negated, as a fact after the
		// loop; a loop containing a break is skipped, because a break may leave it while the
		// condition still holds.
		CtExpression<Boolean> exit = l instanceof CtWhile w ? w.getLoopingExpression()
				: l instanceof CtDo d ? d.getLoopingExpression() : null;
		// read again over what the loop left; a call in it would be made twice
		if (exit != null && l.getElements(new TypeFilter<>(CtBreak.class)).isEmpty()
				&& exit.getElements(new TypeFilter<>(CtInvocation.class)).isEmpty())
			assume(new UnaryExpression("!", term(exit)));
	}

	private Expression condition(CtLoop l) {
		CtExpression<Boolean> c = l instanceof CtWhile w ? w.getLoopingExpression()
				: l instanceof CtFor f ? f.getExpression() : l instanceof CtDo d ? d.getLoopingExpression() : null;
		// A for-each has no condition, but its variable is declared afresh, unrefined, on each
		// iteration.
		if (l instanceof CtForEach each)
			context.addVarToContext(each.getVariable().getSimpleName(), each.getVariable().getType(), new Predicate(), each);
		// Null when there is no condition, as in for (;;).
		return c == null ? null : term(c);
	}

	/**
	 * A variable changed by a loop gets a new instance that knows only the given predicate (over
	 * {@code this}, for objects) and its declared refinement.
	 */
	void forgetChanges(String variable, Predicate refinement, CtLoop loop) {
		// Names of instances, or names the context does not know, are left as they are.
		if (!(context.getVariableByName(variable) instanceof Variable v))
			return;
		VariableInstance forgotten = instance(v, loop);
		// For n declared "n >= 0", forgetting gives n#9 the refinement n#9 >= 0, conjoined with
		// the given predicate with this renamed to n#9.
		forgotten.setRefinement(Predicate.createConjunction(refinement.substituteVariable("this", forgotten.getName()),
				v.getMainRefinement().substituteVariable(variable, forgotten.getName())));
	}

	/** A new instance of a variable, known to be nothing yet. */
	public VariableInstance instance(Variable variable, CtElement at) {
		// Names look like "x#12"; the counter is shared by the whole run, so no two instances
		// share a name.
		return context.addInstanceToContext(new VariableInstance(variable.getName() + "#" + context.nextCounter(),
				variable.getType(), new Predicate(), variable), at);
	}

	/** A new generated value, known to be nothing yet. */
	public VariableInstance fresh(String kind, CtTypeReference<?> type, CtElement at) {
		// With no parent, the value is placed in the method's outermost scope, so later instances
		// may still name it after inner scopes close.
		return context.addInstanceToContext(new VariableInstance(GeneratedNames.fresh(kind, context.nextCounter()), type,
				new Predicate(), null), at);
	}

	/** The name the value of a variable has now: its latest instance, or itself. */
	public String current(String variable) {
		return context.getLastVariableInstance(variable).map(VariableInstance::getName).orElse(variable);
	}

	/**
	 * Writes a value to a variable: the value must satisfy the variable's declared refinement, and
	 * the new instance is the value, objects taking over what is known of a new or returned one.
	 */
	private VariableInstance assign(String name, CtExpression<?> value, CtElement at, String receiver) {
		// The value is translated before the instance is made, so x = x + 1 reads the old
		// instance: x#4 == x#3 + 1.
		Expression term = term(value);
		// A write to a name the context does not know yields no instance, though the value's calls
		// and writes have already been translated.
		if (!(context.getVariableByName(name) instanceof Variable variable))
			return null;
		VariableInstance instance = instance(variable, at);
		if (receiver != null)
			FieldDisplayNames.recordWriteReceiver(instance.getName(), receiver);
		// An object taken from a call result or a construction takes over that value's refinement,
		// renamed, along with its call result and state change, so what is known of the object
		// follows it into the variable.
		if (term instanceof Var v && !isPrimitive(variable.getType())
				&& context.getVariableByName(v.getName()) instanceof VariableInstance generated
				&& generated.getParent() == null) {
			instance.setRefinement(generated.getRefinement().substituteVariable(v.getName(), instance.getName()));
			generated.getReturnedBy().ifPresent(instance::setReturnedBy);
			generated.getStateChange().ifPresent(instance::setStateChange);
		} else if (term != null)
			instance.setRefinement(new Predicate(new BinaryExpression(new Var(instance.getName()), "==", term)));
		// When the value is a variable, it is checked directly; otherwise the new instance stands
		// for it, since it equals the term.
		checkDeclared(variable, instance, term instanceof Var v ? v.getName() : instance.getName(), at);
		return instance;
	}

	/** The value written must satisfy the variable's declared refinement; only then is the instance known to. */
	private void checkDeclared(Variable variable, VariableInstance instance, String value, CtElement at) {
		Predicate declared = variable.getMainRefinement();
		// For x declared "x > 0" and the value y#2, this checks y#2 > 0, and only when check
		// returns true does x#5 also get x#5 > 0.
		if (!declared.isBooleanTrue() && check(declared.substituteVariable(variable.getName(), value), at))
			instance.setRefinement(Predicate.createConjunction(instance.getRefinement(),
					declared.substituteVariable(variable.getName(), instance.getName())));
	}

	private static boolean isPrimitive(CtTypeReference<?> type) {
		// unbox makes a boxed type such as Integer count as primitive.
		return type != null && type.unbox().isPrimitive();
	}

	private static String fieldKey(CtFieldReference<?> field) {
		CtTypeReference<?> owner = field.getDeclaringType();
		// A field with no declaring type is keyed by its bare name.
		return (owner == null ? "" : owner.getSimpleName() + ".") + field.getSimpleName();
	}

	/** The variable an access reads or writes, by the name the context knows it. */
	private static String name(CtExpression<?> access) {
		if (access instanceof CtFieldAccess<?> field)
			return fieldKey(field.getVariable());
		if (access instanceof CtVariableAccess<?> variable)
			return variable.getVariable().getSimpleName();
		// Anything else, including a this access, is taken as "this".
		return "this";
	}

	/** The value of an expression as a term of the refinement language; null for a void call. */
	public Expression term(CtExpression<?> e) {
		if (e instanceof CtLiteral<?> literal) {
			Object value = literal.getValue();
			// int, short, byte and char literals become integers, a char by its code; other
			// literals, such as long, double, String and null, fall through to an unknown value.
			if (value instanceof Integer || value instanceof Short || value instanceof Byte)
				return new LiteralInt(((Number) value).intValue());
			if (value instanceof Character c)
				return new LiteralInt(c);
			if (value instanceof Boolean b)
				return new LiteralBoolean(b);
		} else if (e instanceof CtThisAccess<?>) {
			return new Var(current("this"));
		} else if (e instanceof CtVariableAccess<?> access && !(e instanceof CtVariableWrite)) {
			// A field read on another receiver translates that receiver only for the calls it
			// makes; the field itself is looked up by its key, so o.f and this.f read the same
			// variable.
			if (access instanceof CtFieldAccess<?> field && field.getTarget() != null
					&& !(field.getTarget() instanceof CtThisAccess) && !(field.getTarget() instanceof CtTypeAccess))
				term(field.getTarget());
			String name = name(access);
			// An unknown variable falls through to an unknown value.
			if (context.getVariableByName(name) != null)
				return new Var(current(name));
		} else if (e instanceof CtBinaryOperator<?> b && operator(b.getKind()) != null
				&& !"java.lang.String".equals(String.valueOf(b.getType()))) {
			return new BinaryExpression(term(b.getLeftHandOperand()), operator(b.getKind()), term(b.getRightHandOperand()));
		} else if (e instanceof CtUnaryOperator<?> u) {
			return unary(u);
		} else if (e instanceof CtConditional<?> c) {
			Expression condition = term(c.getCondition());
			Expression then = term(c.getThenExpression()), otherwise = term(c.getElseExpression());
			// The conditional becomes a fresh v known as (!c || v == then) && (c || v == else);
			// both arms are translated.
			VariableInstance value = fresh("fresh", c.getType(), c);
			Var v = new Var(value.getName());
			value.setRefinement(new Predicate(new BinaryExpression(
					new BinaryExpression(new UnaryExpression("!", condition), "||", new BinaryExpression(v, "==", then)), "&&",
					new BinaryExpression(condition, "||", new BinaryExpression(v, "==", otherwise)))));
			return v;
		} else if (e instanceof CtAssignment<?, ?> a) {
			return assignment(a);
		} else if (e instanceof CtInvocation<?> invocation) {
			return call(invocation);
		} else if (e instanceof CtConstructorCall<?> creation) {
			// Constructions go to the typestate checker, with the arguments already reduced to
			// names.
			return typestates.construct(creation, arguments(creation.getArguments()));
		} else if (e != null) {
			// Any other expression has its child expressions translated for their effects, and its
			// value is unknown.
			e.getDirectChildren().stream().filter(c -> c instanceof CtExpression).forEach(c -> term((CtExpression<?>) c));
		}
		// Every case that returns no term ends here with an unknown value of the expression's
		// type; a null expression gives null.
		return e == null ? null : new Var(fresh("fresh", e.getType(), e).getName());
	}

	private static String operator(BinaryOperatorKind kind) {
		return switch (kind) {
			case PLUS -> "+";
			case MINUS -> "-";
			case MUL -> "*";
			case DIV -> "/";
			case MOD -> "%";
			case LT -> "<";
			case LE -> "<=";
			case GT -> ">";
			case GE -> ">=";
			case EQ -> "==";
			case NE -> "!=";
			case AND -> "&&";
			case OR -> "||";
			// Bitwise, shift and other operators give null, which callers treat as an unknown
			// value.
			default -> null;
		};
	}

	private Expression unary(CtUnaryOperator<?> u) {
		UnaryOperatorKind kind = u.getKind();
		if (kind == UnaryOperatorKind.NOT || kind == UnaryOperatorKind.NEG)
			return new UnaryExpression(kind == UnaryOperatorKind.NOT ? "!" : "-", term(u.getOperand()));
		if (kind == UnaryOperatorKind.POS)
			return term(u.getOperand());
		String name = name(u.getOperand());
		// ~ and ++ or -- on an unknown variable yield an unknown value, and nothing is written.
		if (kind == UnaryOperatorKind.COMPL || context.getVariableByName(name) == null)
			return new Var(fresh("fresh", u.getType(), u).getName());
		Expression before = new Var(current(name));
		boolean increment = kind == UnaryOperatorKind.POSTINC || kind == UnaryOperatorKind.PREINC;
		// With i at i#2, i++ makes i#3 == i#2 + 1 and yields i#2, while ++i yields i#3.
		VariableInstance after = write(name, new BinaryExpression(before, increment ? "+" : "-", new LiteralInt(1)), u);
		return kind == UnaryOperatorKind.PREINC || kind == UnaryOperatorKind.PREDEC ? new Var(after.getName()) : before;
	}

	/** A write of a computed value, checked like an assignment. */
	private VariableInstance write(String name, Expression value, CtElement at) {
		Variable variable = (Variable) context.getVariableByName(name);
		VariableInstance instance = instance(variable, at);
		instance.setRefinement(new Predicate(new BinaryExpression(new Var(instance.getName()), "==", value)));
		// The new instance is its own value, checked against the declared refinement through its
		// equality with the computed term.
		checkDeclared(variable, instance, instance.getName(), at);
		return instance;
	}

	private Expression assignment(CtAssignment<?, ?> a) {
		CtExpression<?> target = a.getAssigned();
		String name = name(target);
		// x += e becomes x#new == x#cur + e; an operator with no mapping, such as |= or <<=, makes
		// the written value unknown.
		if (a instanceof CtOperatorAssignment<?, ?> op && context.getVariableByName(name) instanceof Variable) {
			String operator = operator(op.getKind());
			Expression value = operator == null ? new Var(fresh("fresh", a.getType(), a).getName())
					: new BinaryExpression(new Var(current(name)), operator, term(a.getAssignment()));
			return new Var(write(name, value, a).getName());
		}
		// A write through an explicit receiver to an instance field keeps the receiver's text so
		// the instance can be shown under it; implicit and static targets keep none.
		String receiver = target instanceof CtFieldAccess<?> field && !field.getVariable().isStatic()
				&& field.getTarget() != null && !field.getTarget().isImplicit() ? field.getTarget().toString() : null;
		// The receiver is translated only for the calls and writes it makes.
		if (target instanceof CtFieldAccess<?> field && field.getTarget() != null && receiver != null
				&& !(field.getTarget() instanceof CtThisAccess))
			term(field.getTarget());
		VariableInstance written = assign(name, a.getAssignment(), a, receiver);
		return written == null ? null : new Var(written.getName());
	}

	/**
	 * The arguments of a call as terms: a variable as itself, anything else as a generated value that
	 * shows as the code the user wrote.
	 */
	private List<String> arguments(List<CtExpression<?>> arguments) {
		List<String> names = new ArrayList<>();
		for (CtExpression<?> argument : arguments) {
			Expression term = term(argument);
			// A variable is passed by its current name; anything else, such as f(n + 1), becomes a
			// generated arg value equal to the term, shown as the code the user wrote.
			if (term instanceof Var v) {
				names.add(v.getName());
				continue;
			}
			VariableInstance value = fresh("arg", argument.getType(), argument);
			// A void call as an argument has no term, so its value stays unknown.
			if (term != null)
				value.setRefinement(new Predicate(new BinaryExpression(new Var(value.getName()), "==", term)));
			ArgumentDisplayNames.recordArgument(value.getName(), source(argument));
			names.add(value.getName());
		}
		return names;
	}

	/** The code as the user wrote it, which the model's printer would qualify. */
	public static String source(CtElement element) {
		SourcePosition p = element.getPosition();
		String code = p.isValidPosition() && p.getCompilationUnit() != null ? p.getCompilationUnit().getOriginalSourceCode()
				: null;
		// Takes the source text from start to end inclusive, collapses whitespace and drops a
		// trailing ";", so "a  +\n b" shows as "a + b"; with no source, or an end past the text,
		// it falls back to the model's printer.
		return code == null || p.getSourceEnd() >= code.length() ? element.toString()
				: code.substring(p.getSourceStart(), p.getSourceEnd() + 1).strip().replaceAll("\\s+", " ").replaceAll(";$", "");
	}

	/** The refined function a call reaches. */
	public Optional<RefinedFunction> function(CtExecutableReference<?> callee) {
		// Parameter types are compared by their erased qualified names, and a null type stays
		// null.
		return function(callee.getDeclaringType(), callee.isConstructor() ? "<init>" : callee.getSimpleName(),
				callee.getParameters().stream().map(t -> t == null ? null : t.getTypeErasure().getQualifiedName()).toList());
	}

	/**
	 * The refined function of a class or, for a method, of a superclass, preferring the exact class and
	 * (erased) parameter types. Constructors are not inherited: only the class's own counts.
	 */
	public Optional<RefinedFunction> function(CtTypeReference<?> owner, String name, List<String> types) {
		boolean constructor = "<init>".equals(name);
		// Only candidates with the same name and arity are kept, so overloads with different
		// counts never compete; after that, those declared in the owner itself, then those whose
		// erased parameter types match exactly, come first, because false sorts before true.
		return context.getCtxFunctions().stream()
				.filter(f -> f.getName().equals(name) && f.getArguments().size() == types.size() && owner != null
						&& (constructor ? f.getTargetClass().equals(owner.getQualifiedName()) : isOf(owner, f.getTargetClass())))
				.sorted(Comparator.comparing((RefinedFunction f) -> !f.getTargetClass().equals(owner.getQualifiedName()))
						.thenComparing(f -> !types.equals(f.getArguments().stream()
								.map(a -> a.getType() == null ? null : a.getType().getTypeErasure().getQualifiedName()).toList())))
				.findFirst();
	}

	/** Each argument against its parameter's refinement, with the other parameters bound too. */
	public void checkArguments(RefinedFunction function, List<String> arguments, String receiver, List<CtExpression<?>> at) {
		List<String> parameters = function.getArguments().stream().map(Variable::getName).toList();
		for (int i = 0; i < parameters.size(); i++) {
			Predicate declared = function.getArguments().get(i).getMainRefinement();
			// A plainly true refinement needs no check; function() matched arity, so each index
			// has an argument expression.
			if (!declared.isBooleanTrue())
				check(bind(declared, parameters, arguments).substituteVariable("this", receiver), at.get(i));
		}
	}

	private Expression call(CtInvocation<?> invocation) {
		CtExpression<?> target = invocation.getTarget();
		// A static call has no receiver, so "this" stands in its refinements.
		boolean onObject = target != null && !(target instanceof CtTypeAccess);
		Expression receiver = onObject ? term(target) : null;
		List<String> arguments = arguments(invocation.getArguments());
		Optional<RefinedFunction> function = function(invocation.getExecutable());
		boolean returns = invocation.getType() != null && !"void".equals(invocation.getType().getSimpleName());
		if (function.isEmpty())
			return returns ? new Var(fresh("ret", invocation.getType(), invocation).getName()) : null;
		RefinedFunction f = function.get();
		String self = receiver instanceof Var v ? v.getName() : "this";
		checkArguments(f, arguments, self, invocation.getArguments());
		if (receiver instanceof Var v && !f.getAllStates().isEmpty())
			self = typestates.call(f, target, v.getName(), arguments, invocation);
		if (!returns)
			return null;
		List<String> parameters = f.getArguments().stream().map(Variable::getName).toList();
		Predicate returned = bind(f.getRefReturn(), parameters, arguments).substituteVariable("this", self);
		VariableInstance result = fresh("ret", invocation.getType(), invocation);
		result.setRefinement(returned.substituteVariable("_", result.getName()));
		// The call result keeps the bound refinement still over "_", with the call's position, and
		// the result shows as the call's source text.
		result.setReturnedBy(new CallResult(f, returned, invocation.getPosition()));
		ArgumentDisplayNames.recordArgument(result.getName(), source(invocation));
		return new Var(result.getName());
	}
}
