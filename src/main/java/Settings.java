/**
 * Settings read by HttpLoader.
 */
public final class Settings {

    /** true: HttpLoader sends the body with POST; false: it puts the body in a GET query. */
    public static boolean usePost = false;
}
