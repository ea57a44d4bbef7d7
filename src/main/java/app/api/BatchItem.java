package app.api;

import android.os.Parcelable;

/**
 * An item that a BatchResult carries, such as a ChannelMessage.
 */
public interface BatchItem extends Parcelable {
}
