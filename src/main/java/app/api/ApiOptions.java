/*
 * Holds one optional api string that is set through Builder and exported as a Bundle; equals and
 * hashCode depend only on that string.
 */
package app.api;

import android.os.Bundle;

public class ApiOptions implements app.common.ApiSpec.Options {

    /**
     * Built from a Builder whose api is never set, so its api is null and its Bundle has no
     * entries.
     */
    public static final ApiOptions DEFAULT = builder().build();

    private final String api;

    ApiOptions(
            String api) {
        this.api = api;
    }

    public static Builder builder() {
        return new Builder();
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();

        // A null api leaves the key out rather than storing a null value, so the default options
        // export an empty Bundle.
        if (api != null) {
            bundle.putString("api", api);
        }

        return bundle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ApiOptions)) {
            return false;
        }

        ApiOptions other = (ApiOptions) obj;

        return EqualityUtils.equal(api, other.api);
    }

    @Override
    public final int hashCode() {
        return EqualityUtils.hashOf(api);
    }

    public static class Builder {

        private String api;

        Builder() {
        }

        public ApiOptions build() {
            return new ApiOptions(
                    api);
        }

    }

}
