/* Stand-in for the maker's API runtime: base of the generated enumeration types. */

package com.vmware.vapi.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Function;

/**
 * A value of an API enumeration: one of the constants the subclass declares as public static
 * fields, or a value this side does not know (kept by name, {@link #isUnknown()} true). The
 * subclass has a nested {@code Values} enum with the same constants plus {@code _UNKNOWN}.
 */
public abstract class ApiEnumeration<T extends ApiEnumeration<T>> {
    private final String name;

    protected ApiEnumeration(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public boolean isUnknown() {
        return constant(getClass(), name) != this;
    }

    /** The constant of the subclass named so, or a new unknown value made by {@code unknown}. */
    protected static <T extends ApiEnumeration<T>> T valueOf(
            Class<T> type, String name, Function<String, T> unknown) {
        Object known = constant(type, name);
        return known != null ? type.cast(known) : unknown.apply(name);
    }

    /** The matching constant of the subclass's {@code Values}, or {@code _UNKNOWN}. */
    protected <E extends Enum<E>> E enumValue(Class<E> values) {
        return Enum.valueOf(values, isUnknown() ? "_UNKNOWN" : name);
    }

    private static Object constant(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                return field.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not one of the declared constants
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && name.equals(((ApiEnumeration<?>) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
