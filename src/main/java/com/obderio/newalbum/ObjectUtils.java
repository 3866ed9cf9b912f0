/*
 * Null-safe equality: two nulls are equal, one null is not.
 */
package com.obderio.newalbum;

final class ObjectUtils {
    private ObjectUtils() {
    }

    // null-safe equality
    static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
