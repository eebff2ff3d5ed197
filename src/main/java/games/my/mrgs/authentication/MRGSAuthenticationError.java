/*
 * Sign-in failure kinds, each with a fixed numeric code from 1 to 4 and a default description.
 */
package games.my.mrgs.authentication;

public enum MRGSAuthenticationError {
    API_ERROR(1, "API error"),
    CANCELED(2, "Canceled by user"),
    NOT_LOGGED_IN(3, "User is not logged in"),
    NOT_AVAILABLE(4, "Not available");

    public final int code;
    public final String description;

    MRGSAuthenticationError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
