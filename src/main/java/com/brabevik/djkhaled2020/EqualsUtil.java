/*
 * Compares two references that may be null: two nulls are equal, otherwise the first one's equals
 * decides.
 */
package com.brabevik.djkhaled2020;

public final class EqualsUtil {

    private EqualsUtil() {
    }

    /** Null-safe equality; ints and longs compare by value once boxed. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
