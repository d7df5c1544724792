/*
 * Immutable record of two values of independent types, read back with first() and second().
 */
package ixsara.utils;

public record Pair<A, B>(A first, B second) {
}
