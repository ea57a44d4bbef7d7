package app.collections;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The element at index, or null when index lies outside the array.
     */
    public static <T> T getOrNull(T[] array, int index) {
        return index >= 0 && index < array.length ? array[index] : null;
    }

}
