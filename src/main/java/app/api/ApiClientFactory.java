/*
 * Builds RequestHandler instances backed by app.client.ApiClient; create uses ApiOptions.DEFAULT,
 * and createClient takes the options supplied by the caller.
 */
package app.api;

import android.content.Context;

public abstract class ApiClientFactory {

    public static RequestHandler create(Context context) {
        return createClient(context, ApiOptions.DEFAULT);
    }

    public static RequestHandler createClient(Context context, ApiOptions options) {
        return new app.client.ApiClient(context, options);
    }

}
