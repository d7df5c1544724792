package ixsara.processor.context;

import java.util.List;

import ixsara.utils.Utils;

import spoon.reflect.reference.CtTypeReference;

/**
 * A function of objects usable in refinements: a {@code @Ghost} or a state set. Identity equality:
 * callers compare sets with {@code ==}.
 */
public class GhostFunction {

	private final String name;
	private final String prefix;
	private final List<CtTypeReference<?>> parametersTypes;
	private final CtTypeReference<?> returnType;

	public GhostFunction(String name, String prefix, List<CtTypeReference<?>> parametersTypes,
			CtTypeReference<?> returnType) {
		this.name = name;
		this.prefix = prefix;
		this.parametersTypes = parametersTypes;
		this.returnType = returnType;
	}

	public String getName() {
		return name;
	}

	/** The qualified name of the class that declares it. */
	public String getPrefix() {
		return prefix;
	}

	public String getQualifiedName() {
		// E.g. prefix "a.b.Door" and name "status" give "a.b.Door.status".
		return prefix + "." + name;
	}

	public List<CtTypeReference<?>> getParametersTypes() {
		return parametersTypes;
	}

	public CtTypeReference<?> getReturnType() {
		return returnType;
	}

	/** A refinement may name it plainly, by its qualified name, or by its class's simple name. */
	public boolean matches(String name) {
		// For that example, "status", "a.b.Door.status" and "Door.status" all match.
		return this.name.equals(name) || getQualifiedName().equals(name)
				|| (Utils.getSimpleName(prefix) + "." + this.name).equals(name);
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}
}
