/*
 * Wraps a Content-Type header value, and toString gives the exact text RestClient sends. With a
 * private constructor, APPLICATION_JSON is the only instance.
 */
package games.my.mrgs.internal.api;

public final class MediaType {

    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");

    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
