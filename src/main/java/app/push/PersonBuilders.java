package app.push;

import android.app.Person;

/**
 * Needs API 28; callers check the level.
 */
public abstract class PersonBuilders {

    public static Person.Builder createPersonBuilder() {
        return new Person.Builder();
    }

}
