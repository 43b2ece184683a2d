package app.util;

/**
 * Static helpers; touch has an empty body, so its argument has no effect.
 */
public class AppUtils {

    /**
     * Does nothing.
     *
     * @param milisegundos ignored.
     */
    public static void touch(int milisegundos) {
    }
}
