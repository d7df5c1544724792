package ixsara.processor.refinement_checker;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ixsara.diagnostics.errors.LJError;
import ixsara.processor.context.Refined;
import ixsara.processor.context.Variable;
import ixsara.processor.context.VariableInstance;
import ixsara.processor.state_machine.State;
import ixsara.processor.state_machine.StateMachineBuilder;
import ixsara.processor.state_machine.StateSolver;
import ixsara.rj_language.Predicate;

import spoon.reflect.code.CtLoop;

/**
 * Keeps the states that variables may have before a loop
 * and those it may have when the loop ends.
 */
class LoopTypestates {

	private final RefinementTypeChecker checker;
	private final CtLoop loop;
	private final Map<String, List<State>> classStates = new LinkedHashMap<>();
	private final Map<String, Set<State>> head = new LinkedHashMap<>();
	private Map<String, Set<State>> exit;
	private Map<String, Set<State>> continued;
	private Map<String, Set<State>> nextIteration;
	private boolean reachable;

	/**
	 * Only variables whose type has declared states are tracked; changed names that are not plain
	 * variables, or whose type is null, are skipped.
	 */
	LoopTypestates(RefinementTypeChecker checker, CtLoop loop, Set<String> changed) throws LJError {
		this.checker = checker;
		this.loop = loop;
		for (String name : changed) {
			if (!(checker.getContext().getVariableByName(name) instanceof Variable variable)
					|| variable.getType() == null) {
				continue;
			}
			List<State> states = StateMachineBuilder.statesOf(checker.getContext(),
					variable.getType().getQualifiedName(), true);
			if (states.isEmpty()) {
				continue;
			}
			classStates.put(name, states);
			// The head starts from the states that are possible before the first iteration, and it
			// only grows in reachedFixpoint.
			head.put(name, currentStates(name));
		}
	}

	/**
	 * Variables whose states are tracked through the loop.
	 */
	Set<String> tracked() {
		return classStates.keySet();
	}

	CtLoop loop() {
		return loop;
	}

	/**
	 * Start checking the body again from the states collected at the loop head.
	 */
	void startIteration() {
		// Each pass restarts from the head join and clears everything collected in the previous
		// pass, so earlier results cannot leak into the next iteration.
		head.forEach(this::setStates);
		exit = emptyStates();
		continued = emptyStates();
		nextIteration = emptyStates();
		reachable = true;
	}

	/**
	 * Records the current states as exit states, unless this point cannot be reached.
	 */
	void recordExit() throws LJError {
		if (reachable) {
			addCurrentStates(exit);
		}
	}

	/**
	 * Unlike recordExit, a break always records its states, because the break statement itself was
	 * reached.
	 */
	void recordBreak() throws LJError {
		addCurrentStates(exit);
	}

	void recordContinue() throws LJError {
		addCurrentStates(continued);
	}

	void endBody(boolean completes) throws LJError {
		// Without any continue, whether the point after the body is reachable depends only on
		// whether the body completes normally.
		if (continued.values().stream().allMatch(Set::isEmpty)) {
			reachable = completes;
			return;
		}
		if (completes) {
			// The fall-through end of the body is joined with the continue states, because both
			// lead to the next iteration.
			recordContinue();
		}
		continued.forEach(this::setStates);
		reachable = true;
	}

	/**
	 * Stores the state before the next iteration, unless the body cannot finish.
	 */
	void recordNextIteration() throws LJError {
		if (reachable) {
			addCurrentStates(nextIteration);
		}
	}

	/**
	 * Joins the states after each iteration with the states before it.
	 * Reports whether joining added no new state.
	 */
	boolean reachedFixpoint() {
		boolean grown = false;
		for (String name : tracked()) {
			// The non-short-circuit |= makes every variable be joined, even after one of them has
			// already grown.
			grown |= head.get(name).addAll(nextIteration.get(name));
		}
		// This terminates because the head only gains states drawn from the finite list declared
		// for each class.
		return !grown;
	}

	void finishLoop() {
		exit.forEach((name, states) -> {
			// No exit state means the loop cannot exit normally, so the variable is forgotten with
			// an unconstrained predicate instead of false.
			if (states.isEmpty()) {
				checker.forgetChanges(name, new Predicate(), loop);
			} else {
				setStates(name, states);
			}
		});
	}

	private Map<String, Set<State>> emptyStates() {
		Map<String, Set<State>> states = new LinkedHashMap<>();
		tracked().forEach(name -> states.put(name, new LinkedHashSet<>()));
		return states;
	}

	private void addCurrentStates(Map<String, Set<State>> states) throws LJError {
		for (String name : tracked()) {
			states.get(name).addAll(currentStates(name));
		}
	}

	private Set<State> currentStates(String name) throws LJError {
		Optional<VariableInstance> instance = checker.getContext().getLastVariableInstance(name);
		// Without an instance, the state is solved on the variable name itself.
		String current = instance.map(Refined::getName).orElse(name);
		return new StateSolver(checker, loop.getPosition())
				.possibleStates(classStates.get(name), new Predicate(), current);
	}

	private void setStates(String name, Set<State> states) {
		Predicate inAnyState = states.stream()
				.map(State::predicate)
				.reduce(Predicate::createDisjunction)
				.orElseGet(() -> Predicate.createLit("false", "boolean"));
		checker.forgetChanges(name, inAnyState, loop);
	}
}
