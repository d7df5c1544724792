package ixsara.processor.refinement_checker.object_checkers;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ixsara.diagnostics.Code;
import ixsara.diagnostics.DebugLog;
import ixsara.diagnostics.SourceReference;
import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.CallResult;
import ixsara.processor.context.Context;
import ixsara.processor.context.GhostFunction;
import ixsara.processor.context.GhostState;
import ixsara.processor.context.ObjectState;
import ixsara.processor.context.RefinedFunction;
import ixsara.processor.context.StateChange;
import ixsara.processor.context.VariableInstance;
import ixsara.processor.refinement_checker.TypeChecker;
import ixsara.processor.state_machine.State;
import ixsara.processor.state_machine.StateMachine;
import ixsara.processor.state_machine.StateSolver;
import ixsara.rj_language.Predicate;
import ixsara.rj_language.StateValues;
import ixsara.rj_language.ast.AliasInvocation;
import ixsara.rj_language.ast.Expression;
import ixsara.rj_language.opt.VCSimplificationUtils;
import ixsara.utils.Utils;

import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtFieldRead;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtLambda;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtLoop;
import spoon.reflect.code.CtReturn;
import spoon.reflect.code.CtTargetedExpression;
import spoon.reflect.code.CtThisAccess;
import spoon.reflect.code.CtThrow;
import spoon.reflect.code.CtVariableRead;
import spoon.reflect.code.CtVariableWrite;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtType;
import spoon.reflect.declaration.CtVariable;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * Explains where an object may have got the state a failed check found: the
 * most recent state change on the object that sets a reported state set, the
 * call that returned it, or the constructor that created it.
 */
final class StateOrigin {

	private final TypeChecker tc;
	private final VariableInstance receiver;
	private final String written;
	private final Set<GhostFunction> shown;
	private final List<GhostState> ghostStates;
	private final CtElement invocation;

	private StateOrigin(TypeChecker tc, VariableInstance receiver, String written, Set<GhostFunction> shown,
			List<GhostState> ghostStates, CtElement invocation) {
		this.tc = tc;
		this.receiver = receiver;
		this.written = written;
		this.shown = shown;
		this.ghostStates = ghostStates;
		this.invocation = invocation;
	}

	/**
	 * A note about where the object of a failed check may have come from, shown by
	 * the caller under the reported error.
	 *
	 * @param currentStates the states the object is known to be in at the
	 *                      invocation. When the state machine models the invoked
	 *                      method, the sets shown are narrowed to the ones in which
	 *                      a current state is not an allowed one.
	 */
	static Optional<SourceReference> note(TypeChecker tc, VariableInstance receiver, String written,
			RefinedFunction failing, List<GhostState> ghostStates, Optional<StateMachine> machine,
			Set<State> currentStates, Predicate found, Predicate expected, CtElement invocation) throws LJError {
		Set<GhostFunction> wanted = setsOf(failing.getFromStates(), ghostStates);
		// The sets are narrowed only when the machine models the failing function; if narrowing
		// leaves nothing, all the wanted sets are shown.
		Set<GhostFunction> shown = machine.filter(m -> m.models(failing))
				.map(m -> wrongSets(wanted, currentStates, m.statesAllowing(failing), ghostStates))
				.orElse(Set.of());
		StateOrigin note = new StateOrigin(tc, receiver, written, shown.isEmpty() ? wanted : shown, ghostStates,
				invocation);
		// No note is made when the required states mention no set.
		return wanted.isEmpty() ? Optional.empty() : note.note(tc.shownFound(found, expected));
	}

	/** The sets in which some current state of the object is not an allowed one. */
	private static Set<GhostFunction> wrongSets(Set<GhostFunction> sets, Set<State> current,
			Set<State> allowed, List<GhostState> ghostStates) {
		// A set counts as wrong when a current state name in it is not an allowed name in it. For
		// example, current {open} and allowed {closed} make the set wrong. Current names outside
		// the set are ignored.
		return sets.stream()
				.filter(set -> !namesIn(allowed, set, ghostStates).containsAll(namesIn(current, set, ghostStates)))
				.collect(Collectors.toSet());
	}

	/** The states of the set mentioned by the given states, by name. */
	private static Set<String> namesIn(Set<State> states, GhostFunction set, List<GhostState> ghostStates) {
		Set<String> members = ghostStates.stream().filter(g -> g.getParent() == set)
				.map(g -> Utils.getSimpleName(g.getName())).collect(Collectors.toSet());
		return states.stream().flatMap(s -> s.names().stream())
				.filter(members::contains).collect(Collectors.toSet());
	}

	/** The sets mentioned by the given predicates. */
	private static Set<GhostFunction> setsOf(List<Predicate> predicates, List<GhostState> ghostStates) {
		// Only states that belong to a set are kept, so a state without a parent contributes no
		// set.
		List<GhostState> sets = ghostStates.stream().filter(g -> g.getParent() != null).toList();
		return predicates.stream().flatMap(p -> p.getStateInvocations(sets).stream())
				.map(GhostState::getParent).collect(Collectors.toSet());
	}

	private Optional<SourceReference> note(Predicate shownFound) throws LJError {
		// An alias could change the state outside the recorded chain, so no note is given rather
		// than a possibly wrong one.
		if (mayBeAliased())
			return Optional.empty();
		VariableInstance current = receiver;
		// This walks back from the newest change. Changes to other sets are skipped, the first
		// change to a shown set gives the note, and a chain without earlier changes ends at the
		// call that returned the object or at its creation.
		while (true) {
			Optional<StateChange> change = current.getStateChange();
			if (change.isEmpty())
				return current.getReturnedBy().isPresent()
						? returnedNote(current.getReturnedBy().get(), current, shownFound)
						: creationNote(current, shownFound);
			if (setsOf(List.of(change.get().change().getTo()), ghostStates).stream().anyMatch(shown::contains))
				return lastSetNote(change.get(), current, shownFound);
			Optional<VariableInstance> previous = change.get().previous();
			if (previous.isEmpty())
				return Optional.empty();
			current = previous.get();
		}
	}

	/**
	 * Whether an alias of the object may exist where a call could change its state
	 * without going through this invocation. The uses of the variable, or of
	 * {@code this}, in the enclosing executable are looked at, and any possible
	 * escape aborts the note.
	 */
	private boolean mayBeAliased() {
		// Anything other than a method call, and any call without a target, is treated as acting
		// on this.
		CtExpression<?> target = invocation instanceof CtInvocation<?> call
				? call.getTarget() : null;
		CtExecutable<?> executable = invocation.getParent(CtExecutable.class);
		// Without an enclosing executable the uses cannot be examined, so an alias is assumed.
		if (executable == null)
			return true;
		List<CtElement> uses;
		// Only this accesses in the same type count, because this inside a nested class is another
		// object.
		if (target == null || target.isImplicit() || target instanceof CtThisAccess) {
			CtType<?> type = invocation.getParent(CtType.class);
			uses = executable.getElements(new TypeFilter<>(CtThisAccess.class)).stream()
					.filter(use -> use.getParent(CtType.class) == type).map(CtElement.class::cast).toList();
		} else if (target instanceof CtVariableRead<?> read && !(read instanceof CtFieldRead)
				&& read.getVariable().getDeclaration() != null) {
			// Variables are matched by declaration identity. Field reads and unresolved
			// declarations are treated as possibly aliased.
			CtVariable<?> variable = read.getVariable().getDeclaration();
			uses = executable.getElements(new TypeFilter<>(CtVariableRead.class)).stream()
					.filter(use -> use.getVariable().getDeclaration() == variable).map(CtElement.class::cast).toList();
		} else
			return true;
		// Only a use that may run before the invocation can affect the state it sees.
		return uses.stream().filter(use -> mayRunBefore(use, executable))
				.anyMatch(use -> escapes(use, executable) || callsUnspecifiedBody(use));
	}

	/**
	 * Whether the use calls a method with a body but no {@code @StateRefinement},
	 * which may store the object so that a call changes its state without going
	 * through this invocation.
	 */
	private boolean callsUnspecifiedBody(CtElement use) {
		return use.getParent() instanceof CtInvocation<?> call
				&& call != invocation && call.getTarget() == use
				&& call.getExecutable().getDeclaration() instanceof CtMethod<?> method
				&& method.getBody() != null
				&& method.getAnnotations().stream().noneMatch(a -> a.getAnnotationType().getQualifiedName()
						.equals("ixsara.specification.StateRefinement"));
	}

	/**
	 * Whether the use can happen before the invocation: earlier in the source, in
	 * one of its arguments, or in an earlier iteration of an enclosing loop.
	 */
	private boolean mayRunBefore(CtElement use, CtExecutable<?> executable) {
		// An implicit this has no place of its own; the call it is the target of has.
		SourcePosition at = use.isImplicit() ? use.getParent().getPosition() : use.getPosition();
		if (at.getSourceEnd() < invocation.getPosition().getSourceStart())
			return true;
		if (invocation instanceof CtInvocation<?> call
				&& call.getArguments().stream().anyMatch(arg -> arg == use || use.hasParent(arg)))
			return true;
		// A use under a return or throw inside the loop leaves the loop, so it cannot run before
		// the invocation in a later iteration.
		CtElement exit = use.getParent(e -> e instanceof CtReturn || e instanceof CtThrow);
		// The walk goes outward through the enclosing loops and stops at the first loop outside
		// the executable.
		for (CtLoop loop = invocation.getParent(CtLoop.class); loop != null
				&& loop.hasParent(executable); loop = loop.getParent(CtLoop.class))
			if (use.hasParent(loop) && (exit == null || !exit.hasParent(loop)))
				return true;
		return false;
	}

	/**
	 * Whether the use hands the reference out beyond a call or field access on it
	 * or an identity check, or sits in a lambda or class nested in the method.
	 */
	private static boolean escapes(CtElement use, CtExecutable<?> method) {
		CtElement parent = use.getParent();
		CtElement owner = use.getParent(e -> e instanceof CtLambda || e instanceof CtClass);
		// A call or field access on the reference, or an == or != check, keeps it in place.
		// Passing it as an argument, assigning it or returning it counts as an escape.
		boolean harmless = ((parent instanceof CtInvocation || parent instanceof CtFieldAccess)
				&& ((CtTargetedExpression<?, ?>) parent).getTarget() == use)
				|| (parent instanceof CtBinaryOperator<?> op
				&& (op.getKind() == BinaryOperatorKind.EQ
				|| op.getKind() == BinaryOperatorKind.NE));
		// A lambda or class around the use counts only when it lies inside the method, not when it
		// is the class that declares the method.
		return !harmless || (owner != null && owner.hasParent(method));
	}

	/** The facts about the given object in the refinement, expressed over the given sets. */
	private Optional<Predicate> foundAbout(VariableInstance who, Predicate shownFound,
			Set<GhostFunction> sets) {
		// Facts are first looked for under the receiver's name and renamed to this instance, and
		// only then under the instance's own name.
		return factsOn(shownFound, receiver.getName(), sets)
				.map(p -> p.substituteVariable(receiver.getName(), who.getName()))
				.or(() -> factsOn(shownFound, who.getName(), sets));
	}

	private Optional<SourceReference> lastSetNote(StateChange change, VariableInstance after, Predicate shownFound)
			throws LJError {
		Set<GhostFunction> changed = setsOf(List.of(change.change().getTo()), ghostStates).stream()
				.filter(shown::contains).collect(Collectors.toSet());
		Optional<Predicate> found = foundAbout(after, shownFound, changed);
		// The note names the change only when the instance's refinement proves the facts that were
		// found.
		if (found.isEmpty() || !implies(after.getRefinement(), found.get()))
			return Optional.empty();
		String at = "line " + change.position().getLine();
		return code(change.position())
				.map(c -> SourceReference.of(String.format("Origin: %s, %s makes %s", at, Code.of(c),
						Code.of(display(found.get(), after.getName()))), at, change.position()));
	}

	private Optional<SourceReference> returnedNote(CallResult call, VariableInstance after, Predicate shownFound)
			throws LJError {
		Optional<String> code = code(call.position());
		if (code.isEmpty())
			return Optional.empty();
		String at = "line " + call.position().getLine();
		String line = String.format("Origin: %s, %s ", at, Code.of(code.get()));
		// In a call result, "_" names the returned value.
		Optional<Predicate> returned = factsOn(call.returned(), "_", shown);
		Optional<Predicate> found = foundAbout(after, shownFound, shown);
		if (returned.isPresent()) {
			if (found.isPresent() && implies(returned.get().substituteVariable("_", after.getName()), found.get()))
				return Optional.of(SourceReference.of(line + "returns " + Code.of(display(returned.get(), "_")), at,
						call.position()));
		} else if (found.isEmpty() && call.function().getAllStates().stream().noneMatch(state -> state.hasTo())
				&& shown.stream().noneMatch(s -> Utils.getSimpleName(s.getName()).matches("state[1-9][0-9]*"))
				&& setsOf(List.of(call.returned()), ghostStates).stream().noneMatch(shown::contains)
				&& call.returned().getVariableNames().stream().allMatch("_"::equals)
				&& !hasAlias(call.returned().getExpression())) {
			// For sets open and mode written as f, this gives `mode(f)`, `open(f)` in sorted
			// order.
			String describes = shown.stream().map(s -> Utils.getSimpleName(s.getName()) + "(" + written + ")")
					.sorted().map(Code::of).collect(Collectors.joining(", "));
			return Optional.of(SourceReference.of(line + "says nothing about " + describes, at, call.position()));
		}
		return Optional.empty();
	}

	private Optional<SourceReference> creationNote(VariableInstance after, Predicate shownFound) throws LJError {
		DebugLog.warn("Origin note: no known call gives " + after.getName()
				+ " its state, e.g. a join of branches");
		// This applies only to a local variable created by a constructor with a single state
		// entry, never reassigned and not changed by another call.
		if (!(invocation instanceof CtInvocation<?> call
				&& call.getTarget() instanceof CtVariableRead<?> target
				&& target.getVariable().getDeclaration() instanceof CtLocalVariable<?> local
				&& local.getDefaultExpression() instanceof CtConstructorCall<?> creation
				&& creation.getMetadata("state_change") instanceof StateChange created
				&& created.function().getAllStates().size() == 1
				&& !writtenAfterDeclaration(local)
				&& !changedByAnotherCall(local)))
			return Optional.empty();
		// The constructor's state change names the new object "this".
		Optional<Predicate> found = factsOn(created.change().getTo(), "this", shown);
		Optional<Predicate> known = foundAbout(after, shownFound, shown);
		Optional<String> code = code(created.position());
		if (found.isEmpty() || known.isEmpty() || code.isEmpty()
				|| !implies(known.get(), found.get().substituteVariable("this", after.getName())))
			return Optional.empty();
		String at = "line " + created.position().getLine();
		return Optional.of(SourceReference.of(String.format("Origin: %s, %s creates %s with %s", at,
				Code.of(code.get()), Code.of(written), Code.of(display(found.get(), "this"))), at, created.position()));
	}

	/**
	 * Whether another call on the variable, or this invocation in an earlier
	 * iteration of an enclosing loop, may change the object's state.
	 */
	private boolean changedByAnotherCall(CtLocalVariable<?> local) {
		CtExecutable<?> method = local.getParent(CtExecutable.class);
		// The invocation repeats only in a loop inside the same method.
		boolean repeated = invocation.getParent(CtLoop.class) != null
				&& invocation.getParent(CtLoop.class).hasParent(method);
		return method.getElements(new TypeFilter<>(CtInvocation.class)).stream()
				.filter(call -> call.getTarget() instanceof CtVariableRead<?> read
						&& read.getVariable().getDeclaration() == local)
				.filter(call -> call != invocation || repeated)
				.anyMatch(call -> mayChangeState(call));
	}

	/** Whether a known function with the call's name and arity has a state change. */
	private boolean mayChangeState(CtInvocation<?> call) {
		String method = call.getExecutable().getSimpleName();
		int arguments = call.getArguments().size();
		// Functions are matched by simple name and argument count only, so overloads also count,
		// which leans toward suppressing the note.
		return tc.getContext().getCtxFunctions().stream()
				.anyMatch(f -> Utils.getSimpleName(f.getName()).equals(method)
						&& f.getArguments().size() == arguments
						&& f.getAllStates().stream().anyMatch(ObjectState::hasTo));
	}

	/** Whether the variable is written somewhere after its declaration in the method. */
	private static boolean writtenAfterDeclaration(CtLocalVariable<?> local) {
		CtExecutable<?> method = local.getParent(CtExecutable.class);
		// Without an enclosing method, the variable is treated as written.
		return method == null || method.getElements(new TypeFilter<>(CtVariableWrite.class)).stream()
				.anyMatch(write -> write.getVariable().getDeclaration() == local);
	}

	/**
	 * The facts about an object that are state facts about the given sets: the
	 * facts that mention only the object and whose sets are among the given ones,
	 * joined in a conjunction; anything that also speaks of other objects is
	 * dropped.
	 */
	private Optional<Predicate> factsOn(Predicate predicate, String object, Set<GhostFunction> sets) {
		// Facts that mention no set, such as a numeric bound, are dropped; empty when no fact is
		// left.
		return VCSimplificationUtils.factsOf(predicate.getExpression()).stream()
				.map(Predicate::new)
				.filter(fact -> fact.getVariableNames().stream().allMatch(object::equals))
				.filter(fact -> !setsOf(List.of(fact), ghostStates).isEmpty()
						&& sets.containsAll(setsOf(List.of(fact), ghostStates)))
				.reduce(Predicate::createConjunction);
	}

	/** The facts, with the object named as it was written, shown in set form. */
	private String display(Predicate facts, String object) {
		Context context = tc.getContext();
		// The object is renamed to its source text so the message matches what was written.
		Expression expression = facts.substituteVariable(object, written).getExpression();
		return StateValues.toSetForm(expression, context.getGhostStates(), context.getGhosts()).toDisplayString();
	}

	private boolean implies(Predicate premise, Predicate conclusion) throws LJError {
		return new StateSolver(tc, invocation.getPosition()).implies(premise, conclusion);
	}

	/** Whether the expression contains an alias invocation. */
	private static boolean hasAlias(Expression expression) {
		return expression instanceof AliasInvocation
				|| expression.getChildren().stream().anyMatch(StateOrigin::hasAlias);
	}

	/** The original source of the position, with whitespace collapsed into one line. */
	private static Optional<String> code(SourcePosition position) {
		if (position == null || !position.isValidPosition() || position.getCompilationUnit() == null)
			return Optional.empty();
		String source = position.getCompilationUnit().getOriginalSourceCode();
		// SourceEnd is inclusive, hence the check against length and the +1 below.
		if (source == null || position.getSourceEnd() >= source.length())
			return Optional.empty();
		String code = source.substring(position.getSourceStart(), position.getSourceEnd() + 1);
		// For example, "open(\n  f);" becomes "open( f)".
		return Optional.of(code.strip().replaceAll("\\s+", " ").replaceAll(";$", ""));
	}

}
