package app.client;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.api.ApiOptions;
import app.api.BatchResult;
import app.api.RequestHandler;
import app.tasks.PendingTask;

/**
 * Hands each request to the API the way it crosses a process boundary: written to a Parcel and read
 * back through BatchResult.CREATOR with the context's class loader. The task completes with the
 * copy read back, or fails when the request can't be read back.
 */
public class ApiClient implements RequestHandler {

    private final Context context;

    public ApiClient(Context context, ApiOptions options) {
        this.context = context;
    }

    @Override
    public PendingTask handle(final BatchResult request) {
        PendingTask<BatchResult> task = new PendingTask<>(() -> {
            Parcel parcel = Parcel.obtain();
            try {
                request.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return (BatchResult) ((Parcelable.ClassLoaderCreator) BatchResult.CREATOR)
                        .createFromParcel(parcel, context.getClassLoader());
            } finally {
                parcel.recycle();
            }
        });
        task.run();
        return task;
    }

}
