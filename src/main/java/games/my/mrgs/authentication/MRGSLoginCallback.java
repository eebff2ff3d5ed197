/*
 * Receives the credentials of a successful login, or the MRGSError explaining its failure.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.internal.Credentials;

public interface MRGSLoginCallback {

    void onSuccess(Credentials credentials);

    void onError(MRGSError error);
}
