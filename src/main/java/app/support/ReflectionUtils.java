/*
 * Finds fields and methods through reflection and sorts reflective failures into lasting and
 * passing ones. Every lookup calls getDeclaredField or getDeclaredMethod on one class at a time
 * and swallows each per-class miss, so the caller sees only the final exception. The
 * package-bounded variant stops its walk at the first class that leaves the package.
 * isUnrecoverable inspects a whole cause chain, so a failure wrapped by the caller's own code is
 * still classified.
 */
package app.support;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field and method lookups for non-public members. Lookups that walk the class hierarchy try each
 * class's declared members, nearest class first, and throw NoSuchFieldException or
 * NoSuchMethodException when none matches. Callers set accessibility themselves, except for
 * getOuterInstanceField.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Looks the field up in cls and then in its superclasses.
     */
    public static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // The loop ends after Object, whose superclass is null; an interface also has a null
        // superclass, so for an interface only that interface is searched.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + cls);
    }

    /**
     * Looks the field up in cls only.
     */
    public static Field findDeclaredField(Class<?> cls, String name) throws NoSuchFieldException {
        return cls.getDeclaredField(name);
    }

    /**
     * Like findField, but only cls and those of its superclasses that belong to pkg are searched.
     */
    public static Field findFieldInPackage(Package pkg, Class<?> cls, String name) throws NoSuchFieldException {
        // The walk stops at the first class outside pkg, even if a farther ancestor is back inside
        // it. A class with no package matches only when pkg is null too.
        for (Class<?> c = cls; c != null && isInPackage(c, pkg); c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + cls + " within " + pkg);
    }

    private static boolean isInPackage(Class<?> cls, Package pkg) {
        Package own = cls.getPackage();
        // Matching by name as well as identity accepts two distinct Package objects that share a
        // name.
        return own == pkg || (own != null && pkg != null && own.getName().equals(pkg.getName()));
    }

    /**
     * The this$0 field of an inner-class instance, which refers to its outer instance; made
     * accessible.
     */
    public static Field getOuterInstanceField(Object instance) throws NoSuchFieldException {
        // Only inner (non-static) class instances carry this$0, so for a static nested or
        // top-level class the lookup throws NoSuchFieldException.
        Field field = findField(instance.getClass(), "this$0");
        field.setAccessible(true);
        return field;
    }

    public static Method findMethod(Class<?> cls, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        // target is null here, so cls must not be null, or the lookup fails with
        // NullPointerException on target.getClass().
        return findMethod(null, cls, name, parameterTypes, true);
    }

    /**
     * Looks the method up in cls, or in target's class when cls is null; superclasses are
     * searched too when searchSuperclasses is set.
     */
    public static Method findMethod(Object target, Class<?> cls, String name, Class<?>[] parameterTypes,
                                    boolean searchSuperclasses) throws NoSuchMethodException {
        Class<?> start = cls != null ? cls : target.getClass();
        // With searchSuperclasses false the step yields null and only the starting class is tried.
        // parameterTypes must match exactly, because getDeclaredMethod does no widening or boxing.
        for (Class<?> c = start; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // The message names the class the search started from, not the last class tried.
        throw new NoSuchMethodException(name + " in " + start);
    }

    /**
     * True when the error (or one of its causes) shows that the reflective access itself cannot
     * work on this device: the member is missing or renamed, access is denied (hidden API
     * restrictions), or the class does not link. Such errors repeat on every try, so callers stop
     * using the reflective path.
     */
    public static boolean isUnrecoverable(Throwable error) {
        // Follows the cause chain; the self-cause check ends the walk at a Throwable whose cause
        // is itself.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // InvocationTargetException is itself a ReflectiveOperationException but only wraps
            // what the invoked code threw, so it is skipped and its cause is judged. Example: one
            // wrapping IllegalStateException gives false, and one wrapping NoSuchFieldError gives
            // true, since that is a LinkageError.
            if (t instanceof InvocationTargetException) {
                continue;
            }
            if (t instanceof ReflectiveOperationException
                    || t instanceof SecurityException
                    || t instanceof LinkageError) {
                return true;
            }
        }
        return false;
    }
}
