package ixsara.processor.context;

import ixsara.rj_language.Predicate;

import spoon.reflect.cu.SourcePosition;

/**
 * The function called and the predicate it returned.
 * @param function the function called
 * @param returned the return predicate of the function
 * @param position source position of the call
 */
public record CallResult(RefinedFunction function, Predicate returned, SourcePosition position) {
}
