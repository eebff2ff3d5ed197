/*
 * Groups social callbacks; ShareCallback reports a completed share or its error.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

/**
 * Social actions beside login.
 */
public interface MRGSSocial {

    interface ShareCallback {

        void onSuccess();

        void onError(MRGSError error);
    }
}
