/*
 * Generic yes-or-no test that callers apply to one item at a time.
 */
package app.support;

/**
 * A predicate over files, views or other items.
 */
public interface FileMatcher<T> {
    boolean matches(T item);
}
