/*
 * Single-method equality test for two values of one type, returning a boolean.
 */
package app.support;

/**
 * Decides whether two values count as the same, for example two messages with one id.
 */
public interface Equivalence<T> {
    boolean areEqual(T lhs, T rhs);
}
