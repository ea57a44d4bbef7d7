/*
 * Gives AbstractList its size from the subclass's getSize. size() is final, so it always forwards
 * there.
 */
package app.collections;

import java.util.AbstractList;

/**
 * Read-only list whose size comes from getSize.
 */
public abstract class IndexedListBase<E> extends AbstractList<E> {

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Index 3 with size 3 throws, as does any negative index.
         */
        public static void checkIndex(int index, int size) {
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
            }
        }

    }

}
