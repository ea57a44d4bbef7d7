package app.enums;

import java.util.List;

/**
 * The constants of one enum, in ordinal order.
 */
public interface EnumEntries<E> extends List<E> {
}
