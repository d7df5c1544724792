package ixsara.rj_language.opt;

import ixsara.processor.VCImplication;

/** One step of simplifying the found facts; the chain of origins lets a user retrace every step. */
public class VCSimplificationResult {

	private final VCImplication implication;
	/**
	 * Null only for the original; getOriginal walks this chain back to it.
	 */
	private final VCSimplificationResult origin;
	private final String simplification;

	/** The original has no origin and no label. */
	public VCSimplificationResult(VCImplication implication, VCSimplificationResult origin, String simplification) {
		this.implication = implication;
		this.origin = origin;
		this.simplification = simplification;
	}

	public VCImplication getImplication() {
		return implication;
	}

	public VCSimplificationResult getOrigin() {
		return origin;
	}

	public String getSimplification() {
		return simplification;
	}

	public VCSimplificationResult getOriginal() {
		// Recursion depth equals the number of recorded steps, at most two when built by simplify.
		return origin == null ? this : origin.getOriginal();
	}
}
