package ixsara.processor.context;

import java.util.ArrayList;
import java.util.List;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * A method or constructor ({@code <init>}) with its parameters' refinements, its return refinement
 * (over {@code _} and the parameters) and its state changes. Identity equality: machines key on it.
 */
public class RefinedFunction extends Refined {

	private final String targetClass;
	/**
	 * Filled in parameter order after construction. Lookups match a call on their count, and
	 * bodies bind parameters to them by index.
	 */
	private final List<Variable> arguments = new ArrayList<>();
	/**
	 * Filled through getAllStates, one entry per state refinement.
	 */
	private final List<ObjectState> states = new ArrayList<>();
	private PlacementInCode placementInCode;

	public RefinedFunction(String name, String targetClass, CtTypeReference<?> returnType, Predicate refReturn) {
		super(name, returnType, refReturn);
		this.targetClass = targetClass;
	}

	public String getTargetClass() {
		return targetClass;
	}

	public List<Variable> getArguments() {
		return arguments;
	}

	public Predicate getRefReturn() {
		return getRefinement();
	}

	public List<ObjectState> getAllStates() {
		return states;
	}

	public List<Predicate> getFromStates() {
		// One entry per state change; a change with no "from" gives an empty predicate.
		return states.stream().map(ObjectState::getFrom).toList();
	}

	public boolean isConstructor() {
		return "<init>".equals(getName());
	}

	/** Null for a library method refined from outside, which has no place in the checked code. */
	public PlacementInCode getPlacementInCode() {
		return placementInCode;
	}

	public void setPlacementInCode(PlacementInCode placementInCode) {
		this.placementInCode = placementInCode;
	}

	@Override
	public String toString() {
		// E.g. "a.b.Door.open", or "a.b.Door.<init>" for a constructor.
		return targetClass + "." + getName();
	}
}
