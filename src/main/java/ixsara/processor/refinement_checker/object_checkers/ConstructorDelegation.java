/*
 * Reads a platform class's bytecode with ASM to learn whether one constructor, picked by its
 * parameter type names, only loads `this`, pushes parameters or constants, calls the superclass
 * constructor and returns. `of` caches each outcome. `read` finds the class file through the
 * platform class loader and runs a ConstructorFinder, which hands the matching `<init>` to a
 * DelegationMatcher. The matcher steps through RECEIVER, ARGUMENTS, RETURN and DONE as
 * instructions arrive, and any unexpected instruction sends it to FAILED, which it never leaves.
 * Each pushed value is kept as a function of the super parameter type and is resolved only when
 * the super call's descriptor is seen.
 */
package ixsara.processor.refinement_checker.object_checkers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * How an explicit constructor forwards its arguments to a constructor of the
 * class it extends.
 *
 * <p>The constructor is read from the bytecode of a platform class, when it
 * follows the shape of {@code super(expressions); return;}, where each argument
 * is one of the constructor's parameters or a constant. Any more complex body,
 * for example with branches, field accesses or other calls, is not read as a
 * delegation.
 */
public record ConstructorDelegation(String superclass, List<String> superParameterTypes,
		List<Argument> arguments) {

	/**
	 * The arguments are listed in the same order as the super constructor's parameters.
	 */
	public sealed interface Argument permits Parameter, Constant {}

	/** The {@code index}-th parameter of the enclosing constructor. */
	public record Parameter(int index) implements Argument {}

	/** A constant argument, empty when it is null or its value could not be read. */
	public record Constant(Optional<Object> value) implements Argument {}

	private record Key(String className, List<String> parameterTypes) {}

	/**
	 * Empty results are stored too, so a constructor that is not recognized is not parsed again
	 * for the same key.
	 */
	private static final Map<Key, Optional<ConstructorDelegation>> CACHE = new ConcurrentHashMap<>();

	/** The delegation of one constructor, or empty when its shape is not recognized. */
	public static Optional<ConstructorDelegation> of(String className, List<String> parameterTypes) {
		return CACHE.computeIfAbsent(new Key(className, parameterTypes),
				key -> read(className, parameterTypes));
	}

	private static Optional<ConstructorDelegation> read(String className, List<String> parameterTypes) {
		// A dotted name such as java.util.ArrayList becomes the resource
		// java/util/ArrayList.class.
		String resource = className.replace('.', '/') + ".class";
		try (InputStream in = ClassLoader.getPlatformClassLoader().getResourceAsStream(resource)){
			if (in == null)
				return Optional.empty();
			ClassReader reader = new ClassReader(in);
			// In a class file only java/lang/Object has no superclass, so its constructor has
			// nothing to delegate to.
			if (reader.getSuperName() == null)
				return Optional.empty();
			ConstructorFinder finder = new ConstructorFinder(reader.getSuperName(), parameterTypes);
			// SKIP_DEBUG drops line numbers and local variable tables, so the matcher sees mostly
			// instructions.
			reader.accept(finder, ClassReader.SKIP_DEBUG);
			return finder.delegation();
		} catch (IOException | RuntimeException e) {
			return Optional.empty();
		}
	}

	private static final class ConstructorFinder extends ClassVisitor {
		private final String superclass;
		private final List<String> parameterTypes;
		private DelegationMatcher matcher;

		ConstructorFinder(String superclass, List<String> parameterTypes) {
			super(Opcodes.ASM9);
			this.superclass = superclass;
			this.parameterTypes = parameterTypes;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
				String[] exceptions) {
			// Types are compared by class name, so the descriptor (ILjava/lang/String;)V gives the
			// list [int, java.lang.String].
			Type[] params = Type.getArgumentTypes(descriptor);
			if (!name.equals("<init>")
					|| !Arrays.stream(params).map(Type::getClassName).toList().equals(parameterTypes))
				return null;
			matcher = new DelegationMatcher(superclass, params);
			return matcher;
		}

		Optional<ConstructorDelegation> delegation() {
			return matcher == null ? Optional.empty() : matcher.delegation();
		}
	}

	/** Matches {@code this.super(expressions); return;} while reading the instructions. */
	private static final class DelegationMatcher extends MethodVisitor {
		private enum Step { RECEIVER, ARGUMENTS, RETURN, DONE, FAILED }

		private final String superclass;
		private final Type[] params;
		/**
		 * Each value is stored as a function because a constant's meaning depends on the parameter
		 * it lands in; for example, iconst_1 is true for a boolean but 1 for an int.
		 */
		private final List<Function<Type, Argument>> pushed = new ArrayList<>();
		/**
		 * This flag lets a checkcast follow aconst_null, as in a cast of null; any other checkcast
		 * fails the match.
		 */
		private boolean lastPushedNull;

		private Step step = Step.RECEIVER;
		private ConstructorDelegation delegation;

		DelegationMatcher(String superclass, Type[] params) {
			super(Opcodes.ASM9);
			this.superclass = superclass;
			this.params = params;
		}

		Optional<ConstructorDelegation> delegation() {
			return step == Step.DONE ? Optional.of(delegation) : Optional.empty();
		}

		@Override
		public void visitVarInsn(int opcode, int slot) {
			// In a constructor, slot 0 holds `this`, so it must be loaded before any argument.
			if (step == Step.RECEIVER && opcode == Opcodes.ALOAD && slot == 0) {
				step = Step.ARGUMENTS;
			} else if (step == Step.ARGUMENTS) {
				// The load opcode must fit the parameter's type: getOpcode(ILOAD) gives ALOAD for
				// references and LLOAD for long, so a mismatched load fails.
				parameterAt(slot)
						.filter(i -> opcode == params[i].getOpcode(Opcodes.ILOAD))
						.ifPresentOrElse(i -> push(t -> new Parameter(i)), this::fail);
			} else {
				fail();
			}
		}

		/**
		 * Slots start at 1 after `this`, and long and double take two slots. For (long, String),
		 * slot 1 maps to index 0, slot 3 to index 1, and slot 2 maps to nothing.
		 */
		private Optional<Integer> parameterAt(int slot) {
			int next = 1;
			for (int i = 0; i < params.length; i++) {
				if (next == slot)
					return Optional.of(i);
				next += params[i].getSize();
			}
			return Optional.empty();
		}

		@Override
		public void visitInsn(int opcode) {
			// ICONST_M1 to ICONST_5 are consecutive opcodes, so subtracting ICONST_0 gives -1 to
			// 5. Long, float and double constants are recorded as unreadable.
			if (step == Step.RETURN && opcode == Opcodes.RETURN)
				step = Step.DONE;
			else if (step == Step.ARGUMENTS && opcode == Opcodes.ACONST_NULL) {
				push(t -> new Constant(Optional.empty()));
				lastPushedNull = true;
			} else if (step == Step.ARGUMENTS && opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5)
				pushInt(opcode - Opcodes.ICONST_0);
			else if (step == Step.ARGUMENTS && opcode >= Opcodes.LCONST_0 && opcode <= Opcodes.DCONST_1)
				push(t -> new Constant(Optional.empty()));
			else
				fail();
		}

		@Override
		public void visitIntInsn(int opcode, int operand) {
			if (step == Step.ARGUMENTS && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH))
				pushInt(operand);
			else
				fail();
		}

		private void pushInt(int value) {
			// A boolean parameter maps any non-zero value to true. Other types, such as char or
			// long, leave the constant empty.
			push(t -> new Constant(switch (t.getSort()) {
				case Type.BOOLEAN -> Optional.of(value != 0);
				case Type.INT, Type.BYTE, Type.SHORT -> Optional.of(value);
				default -> Optional.empty();
			}));
		}

		private void push(Function<Type, Argument> argument) {
			pushed.add(argument);
			lastPushedNull = false;
		}

		@Override
		public void visitLdcInsn(Object value) {
			// Integer constants from ldc go through the same typing as small constants. Strings,
			// floats and class constants are kept as unreadable.
			if (step == Step.ARGUMENTS && value instanceof Integer i)
				pushInt(i);
			else if (step == Step.ARGUMENTS)
				push(t -> new Constant(Optional.empty()));
			else
				fail();
		}

		@Override
		public void visitTypeInsn(int opcode, String type) {
			if (step != Step.ARGUMENTS || opcode != Opcodes.CHECKCAST || !lastPushedNull)
				fail();
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			Type[] superParams = Type.getArgumentTypes(descriptor);
			// Requiring the argument count to equal the number of pushed values means that extra
			// or missing pushes fail the match.
			if (step == Step.ARGUMENTS && opcode == Opcodes.INVOKESPECIAL && owner.equals(superclass)
					&& name.equals("<init>") && superParams.length == pushed.size()) {
				List<Argument> arguments = new ArrayList<>();
				for (int i = 0; i < superParams.length; i++)
					arguments.add(pushed.get(i).apply(superParams[i]));
				// getObjectType turns an internal name such as java/lang/Object into
				// java.lang.Object.
				delegation = new ConstructorDelegation(Type.getObjectType(superclass).getClassName(),
						Arrays.stream(superParams).map(Type::getClassName).toList(), arguments);
				// After the super call, only a plain RETURN may complete the match.
				step = Step.RETURN;
			} else
				fail();
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
			fail();
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap,
				Object... bootstrapArguments) {
			fail();
		}

		@Override
		public void visitJumpInsn(int opcode, Label label) {
			fail();
		}

		@Override
		public void visitIincInsn(int slot, int increment) {
			fail();
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
			fail();
		}

		@Override
		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
			fail();
		}

		@Override
		public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
			fail();
		}

		@Override
		public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
			fail();
		}

		/**
		 * No call moves the matcher out of FAILED, so delegation() stays empty.
		 */
		private void fail() {
			step = Step.FAILED;
		}
	}
}
