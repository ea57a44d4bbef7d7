/*
 * Parses what ParcelWriter produces. A caller gets the end from validateObjectHeader, then loops:
 * read a header, switch on getFieldId, call a typed reader or skipUnknownField. It finishes with
 * ensureAtEnd. Every reader first decodes the size from the header and checks it against the bytes
 * left, so each one leaves the position just after its field.
 */
package app.parcel;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * Reads what ParcelWriter writes. A header that doesn't fit the parcel, a value of the wrong size
 * and an object not read to its exact end throw ParseException.
 */
public final class ParcelReader {

    public static class ParseException extends RuntimeException {

        ParseException(String message) {
            super(message);
        }

    }

    private ParcelReader() {
    }

    /**
     * Reads the object header and returns the position where the object ends.
     */
    public static int validateObjectHeader(Parcel in) {
        int header = readHeader(in);
        if (getFieldId(header) != ParcelWriter.OBJECT_ID) {
            // The header int was just consumed, so it started 4 bytes back.
            throw new ParseException("no object header at " + (in.dataPosition() - 4));
        }
        int size = readSize(in, header);
        // The object size always follows in its own int, so a header read at 0 gives an end of 8 +
        // size.
        return in.dataPosition() + size;
    }

    public static int readHeader(Parcel in) {
        return in.readInt();
    }

    public static int getFieldId(int header) {
        // The high 16 bits hold the size. For example, header 0x00040001 is field 1 with 4 bytes.
        return header & 0xFFFF;
    }

    public static int readInt(Parcel in, int header) {
        requireSize(in, header, 4);
        return in.readInt();
    }

    public static long readLong(Parcel in, int header) {
        requireSize(in, header, 8);
        return in.readLong();
    }

    public static boolean readBoolean(Parcel in, int header) {
        return readInt(in, header) != 0;
    }

    public static String createString(Parcel in, int header) {
        int size = readSize(in, header);
        if (size == 0) {
            return null;
        }
        int begin = in.dataPosition();
        String value = in.readString();
        // Jumps to the end given by the size rather than where readString stopped, so surplus
        // bytes in the field are passed over.
        in.setDataPosition(begin + size);
        return value;
    }

    public static ArrayList createArrayList(Parcel in, int header, ClassLoader loader) {
        int size = readSize(in, header);
        if (size == 0) {
            return null;
        }
        int begin = in.dataPosition();
        ArrayList list = new ArrayList();
        in.readList(list, loader);
        in.setDataPosition(begin + size);
        return list;
    }

    public static void skipUnknownField(Parcel in, int header) {
        int size = readSize(in, header);
        in.setDataPosition(in.dataPosition() + size);
    }

    public static void ensureAtEnd(Parcel in, int end) {
        if (in.dataPosition() != end) {
            throw new ParseException("object ends at " + end + ", reading stopped at " + in.dataPosition());
        }
    }

    private static int readSize(Parcel in, int header) {
        // The unsigned shift keeps 0xFFFF positive, so it can match SIZE_FOLLOWS.
        int size = header >>> 16;
        if (size == ParcelWriter.SIZE_FOLLOWS) {
            size = in.readInt();
        }
        // When the size followed in its own int, dataAvail is already counted past that int.
        if (size < 0 || size > in.dataAvail()) {
            throw new ParseException("field " + getFieldId(header) + " of " + size + " bytes doesn't fit the parcel");
        }
        return size;
    }

    private static void requireSize(Parcel in, int header, int expected) {
        int size = readSize(in, header);
        if (size != expected) {
            throw new ParseException("field " + getFieldId(header) + " has " + size + " bytes, not " + expected);
        }
    }

}
