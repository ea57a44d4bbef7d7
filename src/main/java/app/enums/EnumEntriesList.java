/*
 * Read-only list view over an enum array that answers contains and index lookups by ordinal
 * instead of by scanning, and relies on entries[i] having ordinal i.
 */
package app.enums;

import app.collections.ArrayUtils;
import app.collections.IndexedListBase;

import java.io.Serializable;

final class EnumEntriesList extends IndexedListBase implements EnumEntries, Serializable {
   private final Enum[] entries;

   public EnumEntriesList(Enum[] entries) {
      this.entries = entries;
   }

   @Override
   public int getSize() {
      return this.entries.length;
   }

   public boolean containsEntry(Enum element) {
      // Looks the element up by its ordinal through getOrNull and then checks identity, so a
      // constant from another enum whose ordinal lands on a filled slot finds a different object
      // and counts as absent.
      return ArrayUtils.getOrNull(this.entries, element.ordinal()) == element;
   }

   @Override
   public Enum get(int index) {
      // checkIndex rejects an out-of-range index before the array is read.
      IndexedListBase.Companion.checkIndex(index, this.entries.length);
      return this.entries[index];
   }

   public int ordinalOf(Enum element) {
      int ordinal = element.ordinal();
      return ArrayUtils.getOrNull(this.entries, ordinal) == element ? ordinal : -1;
   }

   public int indexOfEntry(Enum element) {
      // Calls indexOf, so lastIndexOf returns the same ordinal; each constant appears only once
      // when entries[i] has ordinal i.
      return this.indexOf(element);
   }

   @Override
   public final boolean contains(Object element) {
      if (element instanceof Enum) {
         return this.containsEntry((Enum)element);
      } else {
         return false;
      }
   }

   @Override
   public final int indexOf(Object element) {
      if (element instanceof Enum) {
         return this.ordinalOf((Enum)element);
      } else {
         return -1;
      }
   }

   @Override
   public final int lastIndexOf(Object element) {
      if (element instanceof Enum) {
         return this.indexOfEntry((Enum)element);
      } else {
         return -1;
      }
   }
}
