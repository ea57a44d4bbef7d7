/*
 * Rebuilds a BatchResult from a parcel in the ParcelWriter field format. It finds the object's end
 * from the header, reads fields by id until that position, and checks that reading stopped exactly
 * there. Field 1 is the status and field 2 the item list. Any other id is skipped by its size.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import java.util.List;

public final class BatchResultCreator implements Parcelable.ClassLoaderCreator {

    /**
     * Items are read with the class loader of this library, which finds ChannelMessage.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        return createFromParcel(in, ChannelMessage.class.getClassLoader());
    }

    @Override
    public final Object createFromParcel(Parcel in, ClassLoader loader) {
        int end = ParcelReader.validateObjectHeader(in);
        // A status or list field that is absent leaves status 0 and items null.
        int status = 0;
        List items = null;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    status = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    items = ParcelReader.createArrayList(in, header, loader);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, header);
            }
        }
        // This throws when the last field ran past end, as happens when a size in the parcel is
        // wrong.
        ParcelReader.ensureAtEnd(in, end);
        return new BatchResult(status, items);
    }

    @Override
    public final Object[] newArray(int length) {
        return new BatchResult[length];
    }

}
