package app.api;

import java.util.Arrays;

/**
 * Null-safe equality and hashing for the value types of this package.
 */
final class EqualityUtils {

    private EqualityUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    static int hashOf(Object... values) {
        return Arrays.hashCode(values);
    }

}
