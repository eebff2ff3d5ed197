/*
 * Receives a user's avatar bitmap, or the error that prevented loading it.
 */
package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import games.my.mrgs.MRGSError;

public interface MRGSAvatarCallback {

    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
