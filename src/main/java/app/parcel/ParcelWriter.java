package app.parcel;

import android.os.Parcel;

import java.util.List;

/**
 * Writes an object as fields inside an object header. Each field starts with one int header: the
 * field id in its low 16 bits and the value's size in bytes in its high 16 bits, or 0xFFFF there
 * with the size in the int that follows.
 */
public final class ParcelWriter {

    static final int OBJECT_ID = 0xFFFF;
    static final int SIZE_FOLLOWS = 0xFFFF;

    private ParcelWriter() {
    }

    /**
     * Returns the position where the object's fields begin, for finishObjectHeader.
     */
    public static int beginObjectHeader(Parcel dest) {
        return beginField(dest, OBJECT_ID);
    }

    public static void finishObjectHeader(Parcel dest, int begin) {
        finishField(dest, begin);
    }

    public static void writeInt(Parcel dest, int id, int value) {
        writeHeader(dest, id, 4);
        dest.writeInt(value);
    }

    public static void writeLong(Parcel dest, int id, long value) {
        writeHeader(dest, id, 8);
        dest.writeLong(value);
    }

    public static void writeBoolean(Parcel dest, int id, boolean value) {
        writeInt(dest, id, value ? 1 : 0);
    }

    /**
     * A null value is a field of size 0 with writeNull, and no field without it.
     */
    public static void writeString(Parcel dest, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(dest, id, 0);
            }
            return;
        }
        int begin = beginField(dest, id);
        dest.writeString(value);
        finishField(dest, begin);
    }

    public static void writeList(Parcel dest, int id, List list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeHeader(dest, id, 0);
            }
            return;
        }
        int begin = beginField(dest, id);
        dest.writeList(list);
        finishField(dest, begin);
    }

    private static void writeHeader(Parcel dest, int id, int size) {
        dest.writeInt((size << 16) | id);
    }

    private static int beginField(Parcel dest, int id) {
        writeHeader(dest, id, SIZE_FOLLOWS);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    private static void finishField(Parcel dest, int begin) {
        int end = dest.dataPosition();
        dest.setDataPosition(begin - 4);
        dest.writeInt(end - begin);
        dest.setDataPosition(end);
    }

}
