/*
 * Provides Google sign-in for the MRGS authentication API on top of the Play Services
 * GoogleSignInClient, and can also fetch the Play Games player. A login first tries a silent
 * sign-in. If that gives no account or throws, internalLogin launches the interactive sign-in
 * intent, whose result comes back through LoginResultReceiver. Every account that is accepted
 * passes through setSignInAccount, which caches it and rebuilds the access token.
 * OnLoginCallbackProxy then calls getCurrentUser, and MRGSUserInfoCallbackInterceptor wraps that
 * user into Credentials for the caller. The client, account, player, scope list and token are
 * shared mutable state, and changing the scope list resets the client so the next build requests
 * the new scopes.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.OnResultCallback;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GoogleSignInImpl extends MRGSGoogleSignIn {

    /**
     * getSignInClient builds this lazily and caches it. resetClient empties it, and so does a
     * completed signOut, which forces a rebuild from the current settings and scopes.
     */
    private Optional<GoogleSignInClient> client = Optional.empty();
    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    /**
     * Extra scope strings requested on top of the default options; an empty list adds none. The
     * scoped login overloads compare it with equals, so passing an equal list keeps the cached
     * client.
     */
    private List<String> scopes = Collections.emptyList();
    /**
     * Held weakly so the activity can be collected after it is destroyed; getLastUsedActivity
     * refills it from MRGService when the referent is gone.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private final MRGSGoogleSignInParams settings;
    /**
     * Handed, together with signInAccount, to the achievements and leaderboards objects;
     * resetClient empties it.
     */
    private Optional<Player> playerAccount = Optional.empty();
    /**
     * Token built by setSignInAccount. It is null until an account has been seen and is cleared
     * again once logout's signOut completes.
     */
    private MRGSAccessToken accessToken;

    public GoogleSignInImpl(MRGSGoogleSignInParams settings) {
        this.settings = settings;
        // Reports initialization to the GoogleSignInDiagnostic obtained from MRGSIntegrationCheck.
        final GoogleSignInDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class);
        diagnosticInfo.initialized();
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        // Social id used for the tokens and users built here, while the MRGSSocial calls in this
        // class use "google_games".
        return "google_sign_in";
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // Uses the cached activity or, failing that, MRGService's current activity. With neither,
        // the callback fails at once on the caller's thread.
        final Activity activity = getLastUsedActivity();
        if (activity != null) {
            login(activity, callback);
        } else {
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - current activity is null."));
        }
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        // A different scope list drops the cached client and accounts, so the login below builds a
        // client that requests the new scopes.
        if (!this.scopes.equals(scopes)) { // need set new client for another scopes
            resetClient();
            this.scopes = scopes;
        }
        login(callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {

        // Reuses the cached client or builds one. When no activity is available the Optional stays
        // empty and the else branch reports the error.
        client = getSignInClient();

        final OnLoginCallbackProxy callbackProxy = new OnLoginCallbackProxy(this, callback);

        if (client.isPresent()) {
            // The listener is tied to the activity, so the Tasks API runs it on the main thread
            // and removes it if that activity stops first.
            client.get()
                    .silentSignIn()
                    .addOnCompleteListener(activity, task -> {
                        try {
                            // getResult throws when the silent attempt failed. Both that and a
                            // null account fall through to the interactive flow in internalLogin.
                            GoogleSignInAccount account = task.getResult();
                            if (account != null) {
                                setSignInAccount(account);
                                MRGSSocial.onLogin("google_games");
                                callbackProxy.onSuccess(account);
                            } else {
                                internalLogin(callbackProxy);
                            }
                        } catch (Exception e) {
                            MRGSLog.error("signInResult:failed " + e.getMessage());
                            internalLogin(callbackProxy);
                        }
                    });
        } else {
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - no client."));
        }
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        if (!this.scopes.equals(scopes)) { // need set new client for another scopes
            resetClient();
            this.scopes = scopes;
        }
        login(activity, callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Does nothing unless Play Services holds a signed-in account. The client and token are
        // cleared only after signOut completes, so a login started before then still uses the old
        // client.
        if (isLoggedIn()) {
           Activity activity = getLastUsedActivity();
            getSignInClient().ifPresent(c -> {
                c.signOut().addOnCompleteListener(activity, task -> {
                    client = Optional.empty();
                    accessToken = null;
                });
            });
        }
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.vp("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        // Reads the account Play Services last signed in. A hit refreshes signInAccount and
        // accessToken as a side effect, which getAccessToken and getCurrentUser rely on.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return false;
        }
        setSignInAccount(account);

        return true;
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> consumer) {
        // Answers synchronously on the caller's thread and never passes an error.
        consumer.accept(isLoggedIn(), null);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");

        // A cached token is returned directly. Otherwise isLoggedIn may find a stored account and
        // build the token through setSignInAccount, so the second check can succeed where the
        // first failed.
        if (accessToken != null) {
            callback.accept(accessToken, null);
            return;
        }
        if (isLoggedIn()) {
            if (accessToken != null) {
                callback.accept(accessToken, null);
                return;
            }
        }
        callback.accept(null, AuthErrors.notLoggedIn());
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int size, int errorImage, MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");

        // ImageManager is created and called on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> loadAvatar(user, callback));
    }

    private void loadAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        final Context appContext = MRGService.getAppContext();

        if (appContext == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }

        final String avatar = user.getAvatarUrl();

        if (MRGSStringUtils.isEmpty(avatar)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        // The loaded drawable is converted and delivered on the UI thread. A failed load gives no
        // drawable.
        ImageManager.OnImageLoadedListener imageLoadListener = (uri, drawable, isRequestedDrawable) ->
                MRGSThreadUtil.runOnUiThread(() -> {
                    if (drawable == null) {
                        callback.onError(AuthErrors.apiError("Couldn't retrieve avatar, drawable is null"));
                        return;
                    }
                    callback.onSuccess(drawableToBitmap(drawable));
                });

        // ImageManager fetches the URI asynchronously and reports the result through the listener
        // above.
        ImageManager.create(appContext).loadImage(imageLoadListener, Uri.parse(avatar));
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is painted onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, get a 1x1
        // canvas. The result is then a single pixel of that color.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would paint using whatever bounds it
        // had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // Each call builds a new object from the account and player held at that moment.
        return new GoogleSignInAchievements(signInAccount, playerAccount);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GoogleSignInLeaderBoards(this, signInAccount, playerAccount);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // isLoggedIn also refreshes signInAccount, so the get() calls below find an account.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // With SIGN_IN settings the client was built from DEFAULT_SIGN_IN rather than the games
        // options. The Players API is skipped, and the user carries only the account id and social
        // id.
        if (isOnlySignIn()) {
            callback.onSuccess(
                    AuthUser.builder(signInAccount.get().getId(), getSocialId()).build()
            );
            return;
        }

        final Activity activity = getLastUsedActivity();

        if (activity == null) {
            callback.onError(AuthErrors.apiError("Activity is not attached."));
            return;
        }

        // Asks the Play Games Players API for the current player. On success the user is also
        // pushed to MRGSSocial before the callback runs. On failure the log shows the ApiException
        // status code, or DEVELOPER_ERROR for any other exception.
        Games.getPlayersClient(activity, signInAccount.get())
                .getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Player currentPlayer = task.getResult();
                        if (currentPlayer != null) {
                            MRGSLog.vp("Player stats loaded");
                            MRGSUser mrgsUser = GoogleSignInUtils.toMRGSUser(currentPlayer);
                            sendUserInfoToMRGS(mrgsUser);
                            callback.onSuccess(mrgsUser);
                        } else {
                            callback.onError(AuthErrors.apiError("Player is null."));
                        }
                    } else {
                        MRGSLog.error("Failed to fetch Stats Data status: " +
                                (task.getException() instanceof ApiException ?
                                        ((ApiException) task.getException()).getStatusCode() : CommonStatusCodes.DEVELOPER_ERROR) + ": " + task.getException());
                        // Handle Failure
                        callback.onError(AuthErrors.apiError("Error getting current user"));
                    }
                });

    }

    private boolean isOnlySignIn() {
        return settings.getSignInOptions() == MRGSGoogleSignInParams.SignInOptions.SIGN_IN;
    }

    /**
     * Prefers the weakly held activity. When it has been collected or was never set, MRGService's
     * current activity is cached and returned, and that can be null too.
     */
    private Activity getLastUsedActivity() {
        Activity activity = lastActivity.get();
        if (activity != null) {
            return activity;
        } else {
            lastActivity = new WeakReference<Activity>(MRGService.getInstance().getCurrentActivity());
            return lastActivity.get();
        }
    }

    /**
     * Wraps each scope string in a Scope, keeping list order; an empty list gives an empty array.
     */
    private Scope[] getScopes() {
        final Scope[] scopeArray = new Scope[scopes.size()];
        for (int i = 0; i < scopes.size(); i++) {
            String s = scopes.get(i);
            scopeArray[i] = new Scope(s);
        }
        return scopeArray;
    }

    /**
     * The client is built once per reset. Base options are DEFAULT_SIGN_IN for SIGN_IN settings
     * and DEFAULT_GAMES_SIGN_IN otherwise, plus the account id, and then either an ID token or a
     * server auth code for the configured client id.
     */
    private Optional<GoogleSignInClient> getSignInClient() {
        if (client.isPresent()) {
            return client;
        }

        Activity activity = getLastUsedActivity();
        if (activity != null) {
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(
                    isOnlySignIn() ? GoogleSignInOptions.DEFAULT_SIGN_IN : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
            );
            gsoBuilder.requestId();
            if (settings.getLoginType() == MRGSGoogleSignInParams.LoginType.TOKEN) {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for token");
                gsoBuilder.requestIdToken(settings.getClientId());
            } else {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for serverAuthCode");
                gsoBuilder.requestServerAuthCode(settings.getClientId());
            }
            // requestScopes takes one Scope followed by varargs, so it is called only when at
            // least one scope exists.
            if (scopes.size() > 0) {
                Scope firstScope = getScopes()[0];
                Scope[] otherScopes = getScopes();
                gsoBuilder.requestScopes(firstScope, otherScopes);
            }
            client = Optional.of(GoogleSignIn.getClient(activity, gsoBuilder.build()));
        } else {
            // Without an activity nothing is cached, so a later call tries the build again.
            MRGSLog.error("MRGSGoogleGames getSignInClient no activity attached!!!");
        }
        return client;
    }

    /**
     * Starts the interactive sign-in. ResultReceiverActivity hosts the intent, and the result
     * reaches LoginResultReceiver, whose handler runs on the main looper.
     */
    private void internalLogin(OnLoginCallbackProxy callbackProxy) {
        final Optional<GoogleSignInClient> client = getSignInClient();
        final Activity activity = getLastUsedActivity();
        if (client.isPresent() && activity != null) {

            Intent signInIntent = client.get().getSignInIntent();
            ResultReceiverActivity.startIntentForResult(
                    activity,
                    signInIntent,
                    new LoginResultReceiver(callbackProxy)
            );
        } else {
            // The failure is posted to the UI thread, and onFailure posts again, so the caller's
            // callback ends up on the UI thread in both branches.
            MRGSThreadUtil.runOnUiThread(() ->
                    callbackProxy.onFailure(AuthErrors.apiError("MRGSGoogleGames internalLogin no activity attached or client not connected")));
        }
    }

    /**
     * Clears only the client and the cached accounts. accessToken stays until setSignInAccount
     * replaces it or logout clears it.
     */
    private void resetClient() {
        client = Optional.empty();
        signInAccount = Optional.empty();
        playerAccount = Optional.empty();
    }

    /**
     * The token holds the ID token for the TOKEN login type and the server auth code otherwise,
     * and a null becomes an empty string. Email and display name go into the optional params only
     * when non-empty; with neither, the params map stays null.
     */
    private void setSignInAccount(GoogleSignInAccount account) {
        signInAccount = Optional.of(account);

        // build AccessToken
        String access_token;
        if (settings.getLoginType() == MRGSGoogleSignInParams.LoginType.TOKEN) {
            access_token = account.getIdToken();
        } else {
            access_token = account.getServerAuthCode();
        }
        Map<String, Object> extraParams = null;
        if (MRGSStringUtils.isNotEmpty(account.getEmail())) {
            extraParams = new HashMap<>();
            extraParams.put("email", account.getEmail());
        }
        if (MRGSStringUtils.isNotEmpty(account.getDisplayName())) {
            if (extraParams == null) {
                extraParams = new HashMap<>();
            }
            extraParams.put("dispalyName", account.getDisplayName());
        }
        accessToken = AuthToken.builder(getSocialId())
                .withAccessToken(access_token == null ? "" : access_token)
                .withOptionalParams(extraParams)
                .build();
    }


    //================================================================================================================
    //=============================================    CALLBACKS    =================================================
    //================================================================================================================

    private final class LoginResultReceiver extends ResultReceiver {

        private final OnLoginCallbackProxy callback;

        LoginResultReceiver(OnLoginCallbackProxy callback) {
            // The main-looper handler makes onReceiveResult run on the UI thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Any result other than RESULT_OK, a user cancel included, is reported as one generic
            // error.
            if (resultCode == Activity.RESULT_OK) {
                final Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(resultData.getParcelable("ACTIVITY_RESULT"));
                if (task.isComplete()) {
                    GoogleSignInAccount account = null;
                    try {
                        // getResult(ApiException.class) rethrows a failed sign-in as ApiException,
                        // and its message is copied into the error.
                        account = task.getResult(ApiException.class);
                        if (account != null) {
                            setSignInAccount(account);
                            callback.onSuccess(account);
                        } else {
                            callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth returns unknown error"));
                        }
                    } catch (ApiException e) {
                        callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth api exception: " + e.getMessage()));
                    }
                }
            } else {
                callback.onFailure(AuthErrors.apiError("MRGSGoogleGames developer error"));
            }
        }
    }

    /**
     * Links a raw account to the caller's MRGSLoginCallback. Success loads the user through
     * getCurrentUser before reporting, and failure is posted to the UI thread.
     */
    private class OnLoginCallbackProxy implements OnResultCallback<GoogleSignInAccount, MRGSError> {

        private final MRGSGoogleSignIn googleGames;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSGoogleSignIn googleGames, MRGSLoginCallback callback) {
            this.googleGames = googleGames;
            this.callback = callback;
        }

        @Override
        public void onSuccess(GoogleSignInAccount account) {
            setSignInAccount(account);
            // Passes the token that setSignInAccount has just built, so the credentials carry this
            // login's token even if the field changes later.
            googleGames.getCurrentUser(new MRGSUserInfoCallbackInterceptor(accessToken, callback));
        }

        @Override
        public void onFailure(MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Completes a login by packing the token, user id and user into Credentials.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAccessToken accessToken;

        MRGSUserInfoCallbackInterceptor(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSUser mrgsUser) {

            final Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(mrgsUser.getUserId());
            credentials.setUser(mrgsUser);
            // The user info goes to MRGSSocial before the caller is told of success.
            sendUserInfoToMRGS(mrgsUser);
            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));

        }

        @Override
        public void onError(MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Merges the user bundle, tagged google_games, with the bundle of the current accessToken and
     * hands both to MRGSSocial.
     */
    private void sendUserInfoToMRGS(MRGSUser mrgsUser) {
        Bundle bundle = AuthUtils.toBundle("google_games", mrgsUser);
        bundle.putAll(AuthUtils.toBundle(accessToken));
        MRGSSocial.setUserInfo(bundle);
    }
}
