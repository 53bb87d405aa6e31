/*
 * Offers one shared zero-length String array; the class has no instances.
 */
package codec2;

public final class StringUtils {

    public static final String[] EMPTY_STRINGS = new String[0];

    private StringUtils() {
    }

}
