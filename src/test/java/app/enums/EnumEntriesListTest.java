/*
 * Checks that an EnumEntriesList built from an enum's values() answers size, get and index
 * lookups, and that membership holds only for the very constants it was given: a constant of
 * another enum with the same ordinal, or a String, is never found.
 */
package app.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnumEntriesListTest {

    enum Color { RED, GREEN, BLUE }

    enum Size { SMALL, LARGE }

    @Test
    public void entriesAreFoundByIdentityAtTheirOrdinal() {
        EnumEntriesList entries = new EnumEntriesList(Color.values());
        assertEquals(3, entries.size());
        assertEquals(Color.BLUE, entries.get(2));
        assertTrue(entries.contains(Color.GREEN));
        assertEquals(1, entries.indexOf(Color.GREEN));
        assertEquals(1, entries.lastIndexOf(Color.GREEN));

        // LARGE shares GREEN's ordinal but is not one of these entries.
        assertFalse(entries.contains(Size.LARGE));
        assertEquals(-1, entries.indexOf(Size.LARGE));
        assertEquals(-1, entries.lastIndexOf("GREEN"));
        // A one-entry list holding RED: BLUE's ordinal 2 lies past its end, so contains must
        // answer false rather than throw.
        assertFalse(new EnumEntriesList(new Enum[]{Color.RED}).contains(Color.BLUE));
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(3));
    }
}
