/*
 * Immutable record of a message type, label, timestamp, priority and urgent flag, written to a
 * Parcel as numbered fields and rebuilt by ChannelMessageCreator; because it is a BatchItem, it
 * can be added to a BatchResult.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class ChannelMessage extends app.parcel.ParcelableBase implements BatchItem {

    public static final Parcelable.Creator<ChannelMessage> CREATOR = new ChannelMessageCreator();

    private final int type;
    private final String label;
    private final long timestamp;
    private final int priority;
    private final boolean urgent;

    public ChannelMessage(
            int type,
            String label,
            long timestamp,
            int priority,
            boolean urgent) {
        this.type = type;
        this.label = label;
        this.timestamp = timestamp;
        this.priority = priority;
        this.urgent = urgent;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 5 must stay matched to the cases in
        // ChannelMessageCreator.createFromParcel, which skips any id it does not recognize.
        int begin = app.parcel.ParcelWriter.beginObjectHeader(dest);
        app.parcel.ParcelWriter.writeInt(dest, 1, type);
        app.parcel.ParcelWriter.writeString(dest, 2, label, false);
        app.parcel.ParcelWriter.writeLong(dest, 3, timestamp);
        app.parcel.ParcelWriter.writeInt(dest, 4, priority);
        app.parcel.ParcelWriter.writeBoolean(dest, 5, urgent);
        app.parcel.ParcelWriter.finishObjectHeader(dest, begin);
    }

}
