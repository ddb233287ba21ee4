/*
 * Mutable box for one value, used as an out parameter; starts null.
 */
package app.support;

/**
 * Holds a value that a method hands back through a parameter.
 */
public class Ref<T> {
    public T value;
}
