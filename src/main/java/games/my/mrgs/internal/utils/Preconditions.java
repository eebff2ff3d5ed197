/*
 * Argument guards that return their input unchanged when it passes, so a check can wrap an
 * assignment, and otherwise throw with the caller's message.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSStringUtils;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static String checkStringNotEmpty(String string, String message) {
        // Null and zero-length strings both fail.
        if (MRGSStringUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
        return string;
    }
}
