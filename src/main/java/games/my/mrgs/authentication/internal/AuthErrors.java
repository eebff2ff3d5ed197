/*
 * Builds the MRGSError values for authentication failures. apiError pairs the API_ERROR code with
 * the caller's own message, while notLoggedIn and canceled take both code and text from their
 * MRGSAuthenticationError constant through error.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

public final class AuthErrors {

    private AuthErrors() {
    }

    public static MRGSError apiError(String message) {
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, message);
    }

    public static MRGSError notLoggedIn() {
        return error(MRGSAuthenticationError.NOT_LOGGED_IN);
    }

    public static MRGSError canceled() {
        return error(MRGSAuthenticationError.CANCELED);
    }

    private static MRGSError error(MRGSAuthenticationError error) {
        return new MRGSError(error.code, error.description);
    }
}
