/*
 * Parcelable result holding an int status and a list of items; addItem creates the list on first
 * use, and writeToParcel writes both as numbered fields between object-header calls.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BatchResult extends app.parcel.ParcelableBase {

    public static final Parcelable.Creator<BatchResult> CREATOR = new BatchResultCreator();

    private final int status;
    private List items;

    public BatchResult(
            int status,
            List items) {
        this.status = status;
        this.items = items;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Returns the stored list itself, not a copy, or null if none was given and addItem was never
     * called.
     */
    public final List getItems() {
        return items;
    }

    public final void addItem(BatchItem item) {
        // The constructor accepts a null list, so the first addItem allocates one here.
        if (items == null) {
            items = new ArrayList();
        }

        items.add(item);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int begin = app.parcel.ParcelWriter.beginObjectHeader(dest);
        app.parcel.ParcelWriter.writeInt(dest, 1, status);
        app.parcel.ParcelWriter.writeList(dest, 2, items, false);
        app.parcel.ParcelWriter.finishObjectHeader(dest, begin);
    }

}
