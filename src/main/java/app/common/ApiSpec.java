package app.common;

public interface ApiSpec {

    /**
     * Marker for the option types of an API.
     */
    interface Options {
    }

}
