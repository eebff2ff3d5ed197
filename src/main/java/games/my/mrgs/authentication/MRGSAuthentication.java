/*
 * The contract a social sign-in module meets; GoogleSignInWrapper forwards each of these methods
 * to the implementation chosen at start-up. Login comes with or without an explicit activity and
 * scope list. Results and errors arrive through callbacks or BiConsumers rather than return
 * values, except for getSocialId and the synchronous isLoggedIn.
 */
package games.my.mrgs.authentication;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * A social network's sign-in: login, the signed-in user, the access token, logout.
 */
public interface MRGSAuthentication {

    String getSocialId();

    void login(MRGSLoginCallback callback);

    void login(List<String> scopes, MRGSLoginCallback callback);

    void login(Activity activity, MRGSLoginCallback callback);

    void login(Activity activity, List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    void isLoggedIn(BiConsumer<Boolean, MRGSError> callback);

    void setOnExternalLogoutListener(OnExternalLogoutListener listener);

    void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    void getCurrentUser(UserCallback callback);

    interface UserCallback {

        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    interface OnExternalLogoutListener {

        void onExternalLogout(String socialId);
    }
}
