/*
 * Robolectric tests of the parcel format and the API types built on it. Round trips write a value,
 * read it back through its CREATOR and compare the raw bytes of both writes, so a lost or altered
 * field shows up. Other tests build a message with an unknown field by hand to check skipping and
 * length checks, and compare built options with DEFAULT. The last test sends batches through the
 * client, one with an item that can't be read back.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;
import app.parcel.ParcelWriter;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * marshall gives the raw bytes, so values are compared by what they write rather than by
     * equals.
     */
    private static byte[] bytesOf(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    private static Parcel parcelOf(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to 0 so that a CREATOR reads from the start.
        parcel.setDataPosition(0);
        return parcel;
    }

    private static BatchResult batch() {
        BatchResult batch = new BatchResult(3, null);
        batch.addItem(new ChannelMessage(1, "hallo", 1700000000000L, 2, true));
        batch.addItem(new ChannelMessage(2, null, 0, 0, false));
        return batch;
    }

    @Test
    public void messagesAndBatchesReadBackThroughTheirCreators() {
        ChannelMessage message = new ChannelMessage(1, "hallo", 1700000000000L, 2, true);
        ChannelMessage copy = ChannelMessage.CREATOR.createFromParcel(parcelOf(message));
        assertArrayEquals(bytesOf(message), bytesOf(copy));

        BatchResult batch = batch();
        BatchResult batchCopy = BatchResult.CREATOR.createFromParcel(parcelOf(batch));
        assertEquals(3, batchCopy.getStatus());
        assertEquals(2, batchCopy.getItems().size());
        assertArrayEquals(bytesOf(batch), bytesOf(batchCopy));
    }

    /** A message as a newer writer writes it, with a field (id 9) that this reader doesn't know. */
    private static Parcel newerMessage() {
        Parcel parcel = Parcel.obtain();
        int begin = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, 7);
        // This field sits between two known fields, so reading field 4 depends on skipping it by
        // its size.
        ParcelWriter.writeString(parcel, 9, "from a newer writer", false);
        ParcelWriter.writeInt(parcel, 4, 5);
        ParcelWriter.finishObjectHeader(parcel, begin);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void unknownFieldsAreSkippedAndObjectsOfTheWrongLengthRefused() {
        ChannelMessage read = ChannelMessage.CREATOR.createFromParcel(newerMessage());
        // The expected message differs from a blank one only in the values written as fields 1 and
        // 4.
        assertArrayEquals(bytesOf(new ChannelMessage(7, null, 0, 5, false)), bytesOf(read));

        Parcel cutShort = newerMessage();
        // Without the last 4 bytes, the object size exceeds the bytes left after the header, so
        // validateObjectHeader throws before any field is read.
        cutShort.setDataSize(cutShort.dataSize() - 4);
        assertThrows(ParcelReader.ParseException.class, () -> ChannelMessage.CREATOR.createFromParcel(cutShort));

        // The object claims to end 4 bytes before its last field does.
        Parcel overlong = newerMessage();
        overlong.setDataPosition(4);
        // Position 4 holds the object size. dataSize - 12 instead of dataSize - 8 puts the end
        // inside field 4, so reading field 4 stops 4 bytes past it and the end check throws.
        overlong.writeInt(overlong.dataSize() - 8 - 4);
        overlong.setDataPosition(0);
        assertThrows(ParcelReader.ParseException.class, () -> ChannelMessage.CREATOR.createFromParcel(overlong));
    }

    @Test
    public void optionsBuiltAlikeAreEqualAndBundleNoNullApi() {
        ApiOptions options = ApiOptions.builder().build();
        assertEquals(ApiOptions.DEFAULT, options);
        assertEquals(ApiOptions.DEFAULT.hashCode(), options.hashCode());
        // equals must return false for an unrelated type rather than throw.
        assertNotEquals(options, new Object());
        assertTrue(options.toBundle().isEmpty());
    }

    /** An item without a CREATOR can be written but not read back. */
    static class Unreadable extends app.parcel.ParcelableBase implements BatchItem {
        /**
         * Writing nothing is enough: reading the list entry back looks for a CREATOR on this
         * class, finds none, and fails.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    @Test
    public void clientHandsBackWhatCrossedTheParcel() throws Exception {
        // The client reads results back with this application's class loader.
        RequestHandler client = ApiClientFactory.create(RuntimeEnvironment.getApplication());
        BatchResult batch = batch();
        // get() returns at once, because handle runs the task before returning it.
        BatchResult result = (BatchResult) client.handle(batch).get();
        assertEquals(3, result.getStatus());
        assertArrayEquals(bytesOf(batch), bytesOf(result));

        BatchResult unreadable = new BatchResult(1, new ArrayList());
        unreadable.addItem(new Unreadable());
        // The task catches the read-back exception, and get() rethrows it wrapped in an
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> client.handle(unreadable).get());
    }
}
