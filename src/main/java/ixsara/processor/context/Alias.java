package ixsara.processor.context;

import java.util.List;

import ixsara.rj_language.Predicate;

import spoon.reflect.reference.CtTypeReference;

/**
 * A {@code @RefinementAlias}: a named predicate over its parameters.
 */
public record Alias(String name, List<String> parameterNames, List<CtTypeReference<?>> parameterTypes,
		Predicate body) {
}
