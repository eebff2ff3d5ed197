/*
 * Sits in front of whichever MRGSGoogleSignIn implementation the module passes to setBase, so
 * callers can hold one object before and after the choice is made. Every public method reads base
 * through base() once per call and passes its arguments and callback on unchanged, returning
 * whatever the base returns.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The MRGSGoogleSignIn singleton. It hands every call to the implementation the module picked.
 */
public final class GoogleSignInWrapper extends MRGSGoogleSignIn {

    /**
     * Volatile, so a base set on the start-up thread is visible to callers on other threads; null
     * until setBase runs.
     */
    private volatile MRGSGoogleSignIn base;

    /**
     * Package-private, so only this package picks the implementation; a later call redirects all
     * subsequent calls to the new base.
     */
    void setBase(MRGSGoogleSignIn base) {
        this.base = base;
    }

    /**
     * Every forwarding method reads base through this check, so a call made before setBase reaches
     * Preconditions.checkNotNull with a null base and never reaches an implementation.
     */
    private MRGSGoogleSignIn base() {
        return Preconditions.checkNotNull(base, "MRGSGoogleSignIn is not initialized, start MRGService with Google sign-in params.");
    }

    @Override
    public String getSocialId() {
        return base().getSocialId();
    }

    /**
     * Forwarded exactly as received; the wrapper adds no default activity or scopes.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        base().login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        base().login(scopes, callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        base().login(activity, callback);
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        base().login(activity, scopes, callback);
    }

    @Override
    public void logout() {
        base().logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base().isLoggedIn();
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        base().isLoggedIn(callback);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        base().setOnExternalLogoutListener(listener);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base().getAccessToken(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base().getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base().getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        base().getCurrentUser(callback);
    }

    /**
     * Nothing is cached here, so each call asks the base again.
     */
    @Override
    public MRGSAchievements getAchievements() {
        return base().getAchievements();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base().getLeaderBoards();
    }
}
