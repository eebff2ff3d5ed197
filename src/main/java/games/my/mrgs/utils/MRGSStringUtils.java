/*
 * String checks that treat null the same as a zero-length sequence, so callers need no separate
 * null test.
 */
package games.my.mrgs.utils;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }
}
