/*
 * Gives objects states and follows them through code. readStateSets turns each class's state-set
 * annotations into an int ghost per set and a boolean ghost per state, and readStates turns each
 * method's state refinements into from/to pairs. construct gives a new object its constructor's
 * first to-state, and call checks the receiver's current instance against the from-states, then
 * gives a new instance the to-state plus every ghost it leaves alone. When no from-state can be
 * proven, explain builds the error with its category, hints and origin. State names in refinements
 * are resolved against the ghost states already in the shared context, so a class's sets are read
 * before the refinements that name them.
 */
package ixsara.processor.refinement_checker.object_checkers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.DebugLog;
import ixsara.diagnostics.errors.IllegalConstructorTransitionError;
import ixsara.diagnostics.errors.LJError;
import ixsara.diagnostics.errors.StateConflictError;
import ixsara.diagnostics.errors.StateRefinementError;
import ixsara.diagnostics.hints.StateHints;
import ixsara.diagnostics.warnings.ExternalClassNotFoundWarning;
import ixsara.diagnostics.warnings.ExternalMethodNotFoundWarning;
import ixsara.processor.VCImplication;
import ixsara.processor.context.Context;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.processor.context.ObjectState;
import ixsara.processor.context.RefinedFunction;
import ixsara.processor.context.StateChange;
import ixsara.processor.context.Variable;
import ixsara.processor.context.VariableInstance;
import ixsara.processor.refinement_checker.RefinementTypeChecker;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.processor.state_machine.DecidingArgument;
import ixsara.processor.state_machine.State;
import ixsara.processor.state_machine.StateErrorCategories;
import ixsara.processor.state_machine.StateMachine;
import ixsara.processor.state_machine.StateMachineBuilder;
import ixsara.processor.state_machine.StateSolver;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.StateValues;
import ixsara.rj_language.ast.BinaryExpression;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.ast.FunctionInvocation;
import ixsara.rj_language.ast.LiteralBoolean;
import ixsara.rj_language.ast.LiteralInt;
import ixsara.rj_language.ast.Var;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;
import ixsara.rj_language.opt.VCSimplificationUtils;

import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.cu.position.CompoundSourcePosition;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtType;
import spoon.reflect.reference.CtTypeReference;

/**
 * Object states: reads state sets and state refinements, follows each object through the calls
 * made on it, and explains a call made in a state it does not allow.
 */
public class TypestateChecker {

	/**
	 * Every diagnostic goes through this checker's report, so these are keyed and replaced the
	 * same way as its own.
	 */
	private final RefinementTypeChecker tc;
	private final Context context;

	public TypestateChecker(RefinementTypeChecker tc) {
		this.tc = tc;
		this.context = tc.getContext();
	}

	/** A set is an int ghost; each of its states a boolean ghost holding when the set has its index. */
	public void readStateSets(CtType<?> type, String owner) {
		// Each ghost made here takes one parameter of this type, the object it describes.
		CtTypeReference<?> self = tc.getFactory().Type().createReference(owner);
		List<CtAnnotation<?>> sets = TypeChecker.annotations(type, "StateSet");
		for (int k = 0; k < sets.size(); k++) {
			// An unnamed set is named by its position, counted from 1: the second unnamed
			// annotation gives "state2".
			String name = Optional.ofNullable(TypeChecker.string(sets.get(k), "name")).orElse("state" + (k + 1));
			GhostFunction set = new GhostFunction(name, owner, List.of(self), tc.getFactory().Type().integerPrimitiveType());
			context.addGhostFunction(set);
			List<String> states = TypeChecker.strings(sets.get(k), "value");
			// State i holds exactly when its set has value i: for states {"open", "closed"} in set
			// state1, open means state1(this) == 0 and closed means state1(this) == 1.
			for (int i = 0; i < states.size(); i++) {
				GhostState state = new GhostState(states.get(i), owner, List.of(self),
						tc.getFactory().Type().booleanPrimitiveType(), set, new Predicate(new BinaryExpression(
								new FunctionInvocation(set.getQualifiedName(), List.of(new Var("this"))), "==",
								new LiteralInt(i))));
				context.addGhostState(state);
				context.getHistory().getGhosts().add(state);
			}
		}
	}

	/** The {@code @StateRefinement}s of a method or constructor, as its object states. */
	public void readStates(RefinedFunction function, CtExecutable<?> executable) {
		// Only a method that returns a value gets `_` declared, as that value, while its
		// refinements are parsed.
		CtTypeReference<?> value = StateMachineBuilder.returnsValue(function) ? function.getType() : null;
		for (CtAnnotation<?> a : TypeChecker.annotations(executable, "StateRefinement")) {
			String fromText = TypeChecker.string(a, "from"), toText = TypeChecker.string(a, "to");
			// Not declared, so a state refinement no value satisfies draws no warning; faulty text
			// is still reported and read as true.
			Predicate from = fromText == null ? null : tc.refinement(fromText, a, value, false);
			Predicate to = toText == null ? null : tc.refinement(toText, a, value, false);
			// The error points at the declaration's name; the from is then dropped, so the
			// constructor keeps only its to.
			if (function.isConstructor() && from != null) {
				tc.report(new IllegalConstructorTransitionError(String.format(
						"A constructor cannot require a state (%s): its object does not exist before it",
						Code.of(fromText)), declaration(executable)));
				from = null;
			}
			// Both sides are checked, each against its own parsed predicate.
			for (String text : new String[] { fromText, toText })
				if (text != null && conflicting(text.equals(fromText) ? from : to))
					tc.report(new StateConflictError(String.format("%s asks for two states of one set at once",
							Code.of(text)), declaration(executable)));
			// One pair per annotation, even when a side is missing or was dropped above.
			function.getAllStates().add(new ObjectState(from, to));
		}
	}

	/** Whether the predicate's conjuncts name two states of one set. */
	private boolean conflicting(Predicate predicate) {
		if (predicate == null)
			return false;
		// Only conjuncts that are invocations count, and a state with no parent set is left out;
		// distinct makes the same state named twice not a conflict.
		List<GhostState> named = VCSimplificationUtils.factsOf(predicate.getExpression()).stream()
				.filter(FunctionInvocation.class::isInstance)
				.flatMap(f -> new Predicate(f).getStateInvocations(context.getGhostStates()).stream())
				.filter(s -> s.getParent() != null).distinct().toList();
		// For open && closed of one set, two states share one parent, 1 < 2, a conflict; for
		// states of two different sets, two parents, no conflict.
		return named.stream().map(GhostState::getParent).distinct().count() < named.size();
	}

	/** The line of a declaration's name rather than of its annotations. */
	private SourcePosition declaration(CtElement element) {
		// A compound position is narrowed to the name's start and end; any other position is kept
		// as it is.
		if (element.getPosition() instanceof CompoundSourcePosition p && p.getCompilationUnit() != null)
			return tc.getFactory().Core().createSourcePosition(p.getCompilationUnit(), p.getNameStart(), p.getNameEnd(),
					p.getCompilationUnit().getLineSeparatorPositions());
		return element.getPosition();
	}

	/** Inside a method, {@code this} starts in a state the method's refinements allow it to be called in. */
	public void enterMethod(RefinedFunction function, Variable self, CtExecutable<?> executable) {
		// Constructors, and methods where any refinement lacks a from, leave this unconstrained.
		if (function == null || function.isConstructor() || function.getAllStates().isEmpty()
				|| !function.getAllStates().stream().allMatch(ObjectState::hasFrom))
			return;
		// A fresh instance of this starts in any of the from-states: with froms open and ready,
		// its refinement is open(start) || ready(start), where start stands for its name.
		VariableInstance start = tc.instance(self, null);
		start.setRefinement(function.getFromStates().stream().map(p -> p.substituteVariable("this", start.getName()))
				.reduce(Predicate::createDisjunction).orElseThrow());
	}

	/**
	 * A call on an object: its current instance must be in a state one of the method's refinements
	 * allows; a new instance then takes the state it leads to, keeping the sets and ghosts it does not
	 * name. A call not allowed is reported and followed as if it were. Gives the new instance's name.
	 */
	public String call(RefinedFunction function, CtExpression<?> target, String current, List<String> arguments,
			CtInvocation<?> invocation) {
		// Parameter names are needed so each from-state can be rewritten in the call's argument
		// names.
		List<String> parameters = function.getArguments().stream().map(Variable::getName).toList();
		StateSolver solver = new StateSolver(tc, invocation.getPosition());
		ObjectState applied = null;
		try {
			// Refinements are tried in declaration order and the first whose bound from-state the
			// solver proves from an empty premise is applied.
			for (ObjectState state : function.getAllStates())
				if (solver.implies(new Predicate(), TypeChecker.bind(state.getFrom(), parameters, arguments)
						.substituteVariable("this", current))) {
					applied = state;
					break;
				}
		} catch (LJError e) {
			// A solver failure is reported at the call, and the receiver stays as it was: no new
			// instance.
			tc.report(e.at(invocation.getPosition()));
			return current;
		}
		if (applied == null) {
			// None proven: the expected state is the disjunction of every from-state, bound the
			// same way, for the error.
			Predicate expected = function.getFromStates().stream()
					.map(p -> TypeChecker.bind(p, parameters, arguments).substituteVariable("this", current))
					.reduce(Predicate::createDisjunction).orElseThrow();
			explain(function, target, current, expected, invocation);
			// The call is still followed, with the first refinement that has a to, or the first of
			// all when none has.
			applied = function.getAllStates().stream().filter(ObjectState::hasTo).findFirst()
					.orElse(function.getAllStates().get(0));
		}
		// A refinement with no to leaves the object unchanged, so the same instance name is
		// returned.
		if (!applied.hasTo())
			return current;
		CtTypeReference<?> type = target.getType();
		// A receiver backed by a named variable gets that variable's next instance; any other,
		// such as a call on a returned value, a fresh one of the target's type.
		VariableInstance next = context.getVariableByName(name(current)) instanceof Variable v
				? tc.instance(v, invocation) : tc.fresh("fresh", type, invocation);
		// Mentions of the earlier state are tied to current before this, and also `_`, become the
		// new instance.
		Predicate to = TypeChecker.bind(applied.getTo(), parameters, arguments).changeOldMentions(current, "this")
				.substituteVariable("this", next.getName()).substituteVariable("_", next.getName());
		// Without the kept part the new instance would lose every set and ghost the to-state does
		// not mention.
		next.setRefinement(Predicate.createConjunction(to, kept(applied.getTo(), type, next.getName(), current)));
		// The prior instance is null when current does not name a VariableInstance.
		next.setStateChange(new StateChange(function, applied,
				context.getVariableByName(current) instanceof VariableInstance before ? before : null,
				invocation.getPosition()));
		return next.getName();
	}

	/** The variable behind a receiver: the current name without its instance counter. */
	private static String name(String current) {
		// "x#3" gives "x"; a name with no '#', or whose only '#' is at index 0, is returned
		// unchanged.
		int counter = current.lastIndexOf('#');
		return counter > 0 ? current.substring(0, counter) : current;
	}

	/** The sets and ghosts of the object that a change does not name keep their values. */
	private Predicate kept(Predicate to, CtTypeReference<?> type, String after, String before) {
		// Every invoked name counts, at any depth, so a ghost used inside a larger expression is
		// treated as changed.
		List<String> named = new ArrayList<>();
		collectInvoked(to.getExpression(), named);
		// Only one-parameter ghosts of the object's class or its superclasses are carried; a set
		// counts as named when it or any of its states is.
		return context.getGhosts().stream()
				.filter(g -> tc.isOf(type, g.getPrefix()) && g.getParametersTypes().size() == 1)
				.filter(g -> named.stream().noneMatch(n -> g.matches(n) || context.getGhostStates().stream()
						.anyMatch(s -> s.getParent() == g && s.matches(n))))
				.map(g -> new Predicate(new BinaryExpression(
						new FunctionInvocation(g.getQualifiedName(), List.of(new Var(after))), "==",
						new FunctionInvocation(g.getQualifiedName(), List.of(new Var(before))))))
				.reduce(new Predicate(), Predicate::createConjunction);
	}

	/**
	 * Walks the whole tree, adding each invocation's name before those of its children.
	 */
	private static void collectInvoked(Expression expression, List<String> names) {
		if (expression instanceof FunctionInvocation f)
			names.add(f.getName());
		expression.getChildren().forEach(c -> collectInvoked(c, names));
	}

	/**
	 * A new object takes its constructor's {@code to}; a platform constructor with no refinement of
	 * its own takes that of the superclass constructor it only forwards to.
	 */
	public Expression construct(CtConstructorCall<?> creation, List<String> arguments) {
		// Created first, so the object has a name even when no refined constructor is found.
		VariableInstance object = tc.fresh("fresh", creation.getType(), creation);
		String className = creation.getType().getQualifiedName();
		List<String> types = creation.getExecutable().getParameters().stream().map(CtTypeReference::getQualifiedName)
				.toList();
		List<Expression> values = arguments.stream().<Expression>map(Var::new).toList();
		Optional<RefinedFunction> function = tc.function(creation.getType(), "<init>", types);
		// At most 8 forwarding steps. For class A whose A(int x) calls super(x, true), values [a]
		// become [a, true] for the superclass constructor.
		for (int depth = 0; function.isEmpty() && depth < 8; depth++) {
			Optional<ConstructorDelegation> delegation = ConstructorDelegation.of(className, types);
			if (delegation.isEmpty())
				break;
			List<Expression> forwarded = new ArrayList<>();
			types = delegation.get().superParameterTypes();
			for (int i = 0; i < types.size(); i++) {
				CtTypeReference<?> type = tc.getFactory().Type().createReference(types.get(i));
				// A forwarded parameter takes the value at its index; a constant becomes a boolean
				// or int literal, or a fresh unconstrained value when it has none.
				forwarded.add(delegation.get().arguments().get(i) instanceof ConstructorDelegation.Parameter p
						? values.get(p.index())
						: ((ConstructorDelegation.Constant) delegation.get().arguments().get(i)).value()
								.<Expression>map(v -> v instanceof Boolean b ? new LiteralBoolean(b)
										: new LiteralInt(((Number) v).intValue()))
								.orElseGet(() -> new Var(tc.fresh("fresh", type, creation).getName())));
			}
			className = delegation.get().superclass();
			values = forwarded;
			// The next step looks up the superclass's constructor with the forwarded parameter
			// types.
			function = tc.function(tc.getFactory().Type().createReference(className), "<init>", types);
		}
		if (function.isEmpty())
			return new Var(object.getName());
		RefinedFunction f = function.get();
		List<String> names = new ArrayList<>();
		// Binding needs names, so each literal gets a fresh "arg" value refined to equal it.
		for (int i = 0; i < values.size(); i++)
			if (values.get(i) instanceof Var v)
				names.add(v.getName());
			else {
				VariableInstance constant = tc.fresh("arg", tc.getFactory().Type().createReference(types.get(i)), creation);
				Expression value = values.get(i);
				constant.setRefinement(new Predicate(new BinaryExpression(new Var(constant.getName()), "==", value)));
				names.add(constant.getName());
			}
		// Arguments are checked only against a constructor of the created class itself, not
		// against one borrowed from a superclass.
		if (f.getTargetClass().equals(creation.getType().getQualifiedName()))
			tc.checkArguments(f, names, object.getName(), creation.getArguments());
		// The first refinement with a to gives the starting state, bound to the argument names
		// with this and `_` as the new object.
		Optional<ObjectState> start = f.getAllStates().stream().filter(ObjectState::hasTo).findFirst();
		if (start.isPresent()) {
			List<String> parameters = f.getArguments().stream().map(Variable::getName).toList();
			object.setRefinement(TypeChecker.bind(start.get().getTo(), parameters, names)
					.substituteVariable("this", object.getName()).substituteVariable("_", object.getName()));
			StateChange change = new StateChange(f, start.get(), null, creation.getPosition());
			object.setStateChange(change);
			// The same change is kept on the creation node under "state_change".
			creation.putMetadata("state_change", change);
		}
		return new Var(object.getName());
	}

	/** The error for a call its object's state may not allow, with why and how to get it right. */
	private void explain(RefinedFunction function, CtExpression<?> target, String current, Predicate expected,
			CtInvocation<?> invocation) {
		// only the receiver's class's sets, so a state named alike in another class takes no part
		CtTypeReference<?> type = tc.getFactory().Type().createReference(function.getTargetClass());
		List<GhostState> ghostStates = context.getGhostStates().stream().filter(g -> tc.isOf(type, g.getPrefix())).toList();
		List<GhostFunction> ghosts = context.getGhosts().stream().filter(g -> tc.isOf(type, g.getPrefix())).toList();
		// The facts found are the current instance's refinement and those of every variable it
		// depends on.
		VCImplication chain = tc.foundChain(Predicate.createVar(current));
		Predicate found = chain.toPredicate();
		var names = tc.displayNames(expected, chain);
		var simplified = VCSimplificationUtils.simplify(chain);
		// Both sides of the message are shown in set form rather than as state ghosts.
		Predicate shownExpected = new Predicate(StateValues.toSetForm(expected.getExpression(), ghostStates, ghosts));
		// An implicit receiver is written this in hints.
		String written = target.isImplicit() ? "this" : RefinementTypeChecker.source(target);
		String message = String.format("%s needs %s, but found %s", Code.of(RefinementTypeChecker.source(invocation)),
				Code.of(ExpressionFormatter.format(shownExpected.getExpression(), names)),
				Code.of(ExpressionFormatter.format(StateValues.toSetForm(
						simplified.getImplication().toPredicate().getExpression(), ghostStates, ghosts), names)));
		StateRefinementError error = new StateRefinementError(message, invocation.getPosition(), shownExpected,
				simplified, tc.table(chain), names, Optional.empty());
		// Recording is off while the state machine is built and explored, and is turned back on in
		// finally even when that throws.
		context.setRecording(false);
		try {
			Optional<StateMachine> machine = StateMachineBuilder.build(tc, function.getTargetClass(), type, invocation);
			StateSolver solver = new StateSolver(tc, invocation.getPosition());
			Set<State> states = machine.isEmpty() ? Set.of()
					: solver.possibleStates(machine.get().states(), new Predicate(), current);
			Optional<VariableInstance> receiver = context.getVariableByName(current) instanceof VariableInstance i
					? Optional.of(i) : Optional.empty();
			if (machine.isPresent()) {
				StateMachine m = machine.get();
				boolean elsewhere = StateErrorCategories.checkedElsewhere(m, states, found,
						() -> tc.shownFound(found, expected), current, ghostStates, solver);
				var category = StateErrorCategories.categorize(m, states, found, elsewhere, ghostStates);
				error.setCategory(category);
				StateHints.forCall(m, function, states, written, category.orElse(null), elsewhere,
						s -> StateValues.setNameOf(s, ghostStates, ghosts)).forEach(error::addHint);
			}
			if (receiver.isPresent()) {
				DecidingArgument.find(tc, receiver.get(), function, ghostStates, invocation)
						.map(d -> StateHints.decidingArgument(d, written)).ifPresent(error::addHint);
				StateOrigin.note(tc, receiver.get(), written, function, ghostStates, machine, states, found, expected,
						invocation).ifPresent(error::addReference);
			}
		} catch (RuntimeException e) {
			DebugLog.warn("Could not explain a state error: " + e.getMessage());
		} finally {
			context.setRecording(true);
		}
		tc.report(error);
	}

	/** Whether the class an @ExternalRefinementsFor names exists; a warning when it does not. */
	public boolean external(CtType<?> type, String owner) {
		// A class counts as existing when the model has it or the platform class loader can find
		// it.
		if (declaration(owner) != null)
			return true;
		// The warning points at the first @ExternalRefinementsFor annotation on the refining type.
		tc.report(new ExternalClassNotFoundWarning(String.format("Class %s, refined by %s, was not found",
				Code.of(owner), Code.of(type.getSimpleName())), TypeChecker.annotations(type, "ExternalRefinementsFor")
						.get(0).getPosition()));
		return false;
	}

	private CtType<?> declaration(String className) {
		try {
			CtType<?> type = tc.getFactory().Type().get(className);
			// The class is looked up without being initialized; a class not found, or any runtime
			// failure, gives null.
			return type != null ? type : tc.getFactory().Type().get(Class.forName(className, false,
					ClassLoader.getPlatformClassLoader()));
		} catch (ClassNotFoundException | RuntimeException e) {
			return null;
		}
	}

	/** Whether the refined class has the method an external interface declares, by name and parameter types. */
	public boolean externalMethod(CtExecutable<?> method, String owner, boolean constructor) {
		// Parameters are compared by erasure, so List<String> and List<T> both match
		// java.util.List.
		CtType<?> type = declaration(owner);
		List<String> wanted = erasures(method);
		// Constructors are looked for only in a class; for a method, every method by that name,
		// inherited ones included, is a candidate.
		List<? extends CtExecutable<?>> candidates = constructor
				? (type instanceof CtClass<?> c ? new ArrayList<>(c.getConstructors()) : List.of())
				: type.getAllMethods().stream().filter(m -> m.getSimpleName().equals(method.getSimpleName())).toList();
		if (candidates.stream().anyMatch(c -> erasures(c).equals(wanted)))
			return true;
		// The warning names the wanted signature, as in bar(int, java.lang.String), and points at
		// the declaration's name.
		tc.report(new ExternalMethodNotFoundWarning(String.format("%s has no method %s", Code.of(owner),
				Code.of(method.getSimpleName() + wanted.stream().collect(Collectors.joining(", ", "(", ")")))),
				declaration(method)));
		return false;
	}

	/**
	 * Each parameter's erased type by its qualified name, in declaration order.
	 */
	private static List<String> erasures(CtExecutable<?> executable) {
		return executable.getParameters().stream().map(p -> p.getType().getTypeErasure().getQualifiedName()).toList();
	}
}
