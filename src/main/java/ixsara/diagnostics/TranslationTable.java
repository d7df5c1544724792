package ixsara.diagnostics;

import java.util.LinkedHashMap;

import ixsara.processor.context.PlacementInCode;

/** Where each internal variable of a failed check comes from in the code, in the order they were met. */
public class TranslationTable extends LinkedHashMap<String, PlacementInCode> {
}
