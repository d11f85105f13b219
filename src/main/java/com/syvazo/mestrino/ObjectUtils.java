/*
 * Null-safe equality: two nulls are equal, and null never equals a value.
 */
package com.syvazo.mestrino;

final class ObjectUtils {

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
