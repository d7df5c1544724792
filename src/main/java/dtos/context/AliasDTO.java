package dtos.context;

import java.util.List;
import java.util.stream.IntStream;

import ixsara.processor.context.Alias;
import ixsara.rj_language.ast.formatter.ExpressionFormatter;

/** A refinement alias as the user declared it: parameters as "type name", and its body. */
public record AliasDTO(String name, List<String> parameters, String body) {

	public static AliasDTO from(Alias alias) {
		// Names and types are paired by index. For types [int] and names [x] the result is "int
		// x", and a null type gives "null x".
		return new AliasDTO(alias.name(), IntStream.range(0, alias.parameterNames().size())
				.mapToObj(i -> ContextHistoryDTO.stringifyType(alias.parameterTypes().get(i)) + " "
						+ alias.parameterNames().get(i))
				.toList(), ExpressionFormatter.format(alias.body()));
	}
}
