package ixsara.processor.context;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * A variable or an instance of one: its current refinement may grow while its declared one stays.
 */
public abstract class RefinedVariable extends Refined {

	/**
	 * Fixed at construction. The refinement in Refined may be replaced as more becomes known.
	 */
	private final Predicate mainRefinement;
	private PlacementInCode placementInCode;

	protected RefinedVariable(String name, CtTypeReference<?> type, Predicate refinement, Predicate main) {
		super(name, type, refinement);
		// A null declared refinement becomes an empty predicate, so this getter never gives null.
		this.mainRefinement = main == null ? new Predicate() : main;
	}

	/** The refinement the user declared, true when none. */
	public Predicate getMainRefinement() {
		return mainRefinement;
	}

	public PlacementInCode getPlacementInCode() {
		return placementInCode;
	}

	public void setPlacementInCode(PlacementInCode placementInCode) {
		this.placementInCode = placementInCode;
	}
}
