/*
 * Rebuilds ChannelMessage objects from a Parcel by reading id-tagged fields up to the object's end
 * position, so the order of fields does not matter and unknown ids are skipped.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class ChannelMessageCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        // end is the parcel position where this object ends; the loop reads until it.
        int end = ParcelReader.validateObjectHeader(in);
        // Fields that are missing from the parcel keep these defaults: zero, false and a null
        // label.
        int type = 0;
        int priority = 0;
        long timestamp = 0;
        boolean urgent = false;
        String label = null;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readHeader(in);
            // If an id appears twice, the later value overwrites the earlier one, because each
            // case only assigns.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    type = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    label = ParcelReader.createString(in, header);
                    break;
                case 3:
                    timestamp = ParcelReader.readLong(in, header);
                    break;
                case 4:
                    priority = ParcelReader.readInt(in, header);
                    break;
                case 5:
                    urgent = ParcelReader.readBoolean(in, header);
                    break;
                // Skipping unknown ids lets the reader accept parcels that carry extra fields.
                default:
                    ParcelReader.skipUnknownField(in, header);
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        return new ChannelMessage(type, label, timestamp, priority, urgent);
    }

    @Override
    public final Object[] newArray(int length) {
        // Returns an array of the requested length with null elements, as Parcelable.Creator
        // requires.
        return new ChannelMessage[length];
    }


}
