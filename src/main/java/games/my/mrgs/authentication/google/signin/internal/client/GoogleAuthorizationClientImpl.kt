/*
 * Signs a user in through the Google Play services authorization client, keeps the resulting
 * access token and profile, and serves them through the MRGSGoogleSignIn contract. Every token
 * path starts from the same profile-scope authorization request. A result that already carries a
 * token is used at once. A result carrying a pending intent goes through
 * AuthorizationClientActivity so the user can consent. A granted token is stored in currentToken;
 * the profile is then fetched from Google's userinfo endpoint on the IO dispatcher under a mutex
 * and cached in currentUser, while avatars are downloaded separately and turned into bitmaps.
 */
package games.my.mrgs.authentication.google.signin.internal.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSSocial
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAchievements
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAuthenticationError
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLeaderBoards
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.OnResultCallback
import games.my.mrgs.utils.optional.BiConsumer

import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * No Google client is kept between calls; each check builds a fresh authorization request from the
 * current activity, so results depend on which activity is in front.
 */
internal class GoogleAuthorizationClientImpl : MRGSGoogleSignIn() {

    /**
     * Serializes getUser, so only one profile request runs and writes currentUser at a time; it is
     * taken with the suspending lock and released in getUser's finally block.
     */
    private val mutex = Mutex();

    /**
     * Last granted token. It is replaced on every successful authorization by setCurrentToken and
     * cleared by logout. isLoggedIn reads it before asking Google, and getUser builds its request
     * URL from it.
     */
    internal var currentToken: MRGSAccessToken? = null;
    /**
     * Profile from the last successful getUser call; written only there and cleared by logout.
     */
    private var currentUser: MRGSUser? = null;

    /**
     * The same literal tags the user bundle in sendUserInfoToMRGS, and this id is given to every
     * AuthToken and AuthUser built here.
     */
    override fun getSocialId(): String {
        return "google_authorize_client";
    }

    /**
     * The authorization client needs an activity, so without a current one the login fails at once
     * with an API error posted to the UI thread.
     */
    override fun login(callback: MRGSLoginCallback) {
        val activity = MRGService.getInstance().currentActivity
        if (activity != null) {
            this.login(activity, callback)
        } else {
            MRGSLog.d("GoogleAuthorizationClient can't logged in, activity is null!");
            MRGSThreadUtil.runOnUiThread {
                callback.onError(AuthErrors.apiError("GoogleAuthorizationClient can't logged in, activity is null!"));
            }
        }
    }

    /**
     * Delegates to the activity-less login; the scope list does not reach the authorization
     * request, which asks for the profile scope.
     */
    override fun login(scopes: List<String?>, callback: MRGSLoginCallback) {
        login(callback);
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function();
        val authorizedTask = getAuthorizationResultTask(activity);
        authorizedTask.addOnSuccessListener { result: AuthorizationResult ->
            val accessToken = result.accessToken;

            // A token in the result means access was already granted, so no UI is shown.
            if (accessToken != null) {
                MRGSLog.d("GoogleAuthorizationClient has exist accessToken.");
                handleResultWithToken(accessToken, callback);
            } else {
                // No token but a pending intent means the user must consent; the helper activity
                // runs the intent and returns either the token string or an MRGSError.
                val pendingIntent = result.pendingIntent;
                if (pendingIntent != null) {
                    MRGSLog.d("GoogleAuthorizationClient start authorize activity with pendingIntent.");
                    AuthorizationClientActivity.startActivity(activity, pendingIntent, object : OnResultCallback<String, MRGSError> {
                        override fun onSuccess(t: String) {
                            handleResultWithToken(t, callback);
                        }

                        override fun onFailure(e: MRGSError) {
                            MRGSThreadUtil.runOnUiThread {
                                callback.onError(e);
                            }
                        }
                    })
                } else {
                    // Neither a token nor an intent leaves nothing to act on, so the login fails.
                    MRGSThreadUtil.runOnUiThread {
                        callback.onError(AuthErrors.apiError("GoogleAuthorizationClient can't get any result"));
                    }
                }
            }
        }.addOnFailureListener { exception ->
            MRGSLog.d("GoogleAuthorizationClient Has OnFailure: $exception");
            // Any failure of the authorization task becomes an API error carrying the exception's
            // text.
            MRGSThreadUtil.runOnUiThread {
                callback.onError(AuthErrors.apiError("$exception"));
            }
        }
    }

    /**
     * Merges the user bundle and the token bundle and hands the result to MRGSSocial; a key
     * present in both keeps the token bundle's value, since putAll runs second.
     */
    internal fun sendUserInfoToMRGS(accessToken: MRGSAccessToken, user: MRGSUser) {
        val userInfo = AuthUtils.toBundle("google_authorize_client", user);
        userInfo.putAll(AuthUtils.toBundle(accessToken));
        MRGSSocial.setUserInfo(userInfo);
    }

    /**
     * Builds the one request used by login, both isLoggedIn forms and getAccessToken; each call
     * starts a new task.
     */
    private fun getAuthorizationResultTask(activity: Activity): Task<AuthorizationResult> {
        val scopes: MutableList<Scope?> = mutableListOf<Scope?>(Scope(Scopes.PROFILE));
        val authorizationRequest = AuthorizationRequest.builder()
            .setRequestedScopes(scopes)
            .build();
        return Identity.getAuthorizationClient(activity).authorize(authorizationRequest);
    }

    /**
     * Stores the token, then fetches the profile through getCurrentUser, which re-runs the
     * authorization check before the network call.
     */
    internal fun handleResultWithToken(accessTokenId: String, callback: MRGSLoginCallback) {
        setCurrentToken(accessTokenId);

        val credentials = Credentials(getSocialId());
        credentials.accessToken = currentToken;

        this.getCurrentUser(object : MRGSAuthentication.UserCallback {
            override fun onSuccess(user: MRGSUser) {
                credentials.user = user;
                credentials.userId = user.userId;
                // The !! holds because credentials.accessToken was set from the token built just
                // above.
                sendUserInfoToMRGS(credentials.accessToken!!, user);
                MRGSThreadUtil.runOnUiThread {
                    callback.onSuccess(credentials);
                }
            }

            // A failed profile fetch still reports success: the credentials then hold the token
            // but no user or user id, and no user info is sent.
            override fun onError(error: MRGSError) {
                MRGSLog.d("GoogleAuthorizationClient can't get user: $error");
                MRGSThreadUtil.runOnUiThread {
                    callback.onSuccess(credentials);
                }
            }
        });
        // Runs right after the profile fetch is started, not after it ends, so MRGSSocial learns
        // of the login before the callback fires.
        MRGSSocial.onLogin(getSocialId());
    }

    override fun login(
        activity: Activity,
        scopes: List<String?>,
        callback: MRGSLoginCallback
    ) {
        login(activity, callback);
    }

    /**
     * Clears only local state; nothing is revoked with Google, so a later isLoggedIn may obtain a
     * token again through the authorization client.
     */
    override fun logout() {
        MRGSLog.function();
        currentToken = null;
        currentUser = null;
    }

    /**
     * May block the caller for up to 350 ms when no non-empty token is cached.
     */
    override fun isLoggedIn(): Boolean {
        return isLoggedInBlock();
    }

    private fun isLoggedInBlock(): Boolean {
        val currentAccessToken = currentToken;
        if (currentAccessToken != null) {
            val token = currentAccessToken.accessToken;
            if (token != null && token.isNotEmpty()) {
                return true;
            }
        }
        // With no usable cached token, asks the authorization client again and caches any token it
        // grants without user interaction.
        val currentActivity = MRGService.getInstance().currentActivity;
        if (currentActivity != null) {
            val authorizedTask = getAuthorizationResultTask(currentActivity);
            // Waits briefly for the authorization result on the calling thread.
            try {
                // A pending-intent result has no token and falls through to false; a timeout or
                // any other exception from the wait is caught and also gives false.
                Tasks.await(authorizedTask, 350, TimeUnit.MILLISECONDS)?.let { authorizationResult ->
                    authorizationResult.accessToken?.let { accessToken ->
                        setCurrentToken(accessToken);
                        return true;
                    }
                }
            } catch (e: Exception) {
                MRGSLog.d("GoogleAuthorizationClient get exception when await result: $e");
                return false;
            }
        }
        return false;
    }

    /**
     * Never trusts currentToken: it always asks the authorization client and refreshes the cached
     * token on success. The callback runs from the Task listeners, on the main thread by default;
     * a result without a token reports false with no error.
     */
    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError>) {
        MRGSLog.function();
        val currentActivity = MRGService.getInstance().currentActivity;
        if (currentActivity != null) {
            val authorizedTask = getAuthorizationResultTask(currentActivity);
            authorizedTask.addOnSuccessListener { result: AuthorizationResult? ->
                val accessToken = result?.accessToken;
                if (accessToken != null) {
                    setCurrentToken(accessToken);
                    callback.accept(true, null);
                } else {
                    callback.accept(false, null);
                }
            }.addOnFailureListener { exception ->
                callback.accept(false, AuthErrors.apiError("GoogleAuthorizationClient $exception"));
            }
        } else {
            callback.accept(false, AuthErrors.apiError("GoogleAuthorizationClient current activity is null."));
        }
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function();
        // Any failed check is reported as notLoggedIn; the err value from the check is not passed
        // on.
        this.isLoggedIn { isLoggedIn, err ->
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return@isLoggedIn;
            }
            // A new IO scope is made per call; the mutex in getUser keeps concurrent calls from
            // overlapping.
            CoroutineScope(Dispatchers.IO).launch {
                getUser(callback);
            }
        }
    }

    /**
     * Network work runs in the caller's context, which getCurrentUser sets to Dispatchers.IO; both
     * callback paths switch to Dispatchers.Main.
     */
    suspend fun getUser(callback: MRGSAuthentication.UserCallback) {
        // Local helper so the lock failure and the request failure are reported in the same form
        // on the main thread.
        suspend fun reportError(e: Exception) {
            MRGSLog.d("GoogleAuthorizationClient Can't get user profile: $e");
            withContext(Dispatchers.Main) {
                callback.onError(AuthErrors.apiError("Can't get user profile: $e"));
            }
        }

        try {
            // lock throws if the coroutine is cancelled while waiting; the mutex is then not held
            // and must not be unlocked, hence the early return.
            mutex.lock();
        } catch (e: Exception) {
            reportError(e);
            return;
        }
        // Holds the request failure so that reporting, which suspends on Main, happens outside the
        // lock.
        var failure: Exception? = null;
        try {
            // Bounds the request with a connect wait of up to 30 s and a read wait of up to 5 s.
            val restClient = RestClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()

            // The token is sent as the access_token query parameter of the userinfo call.
            val url = String.format(
                "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=%s",
                currentToken?.accessToken
            );

            val request = HttpRequest.Builder()
                .url(url)
                .get()
                .build();

            val response = restClient.newCall(request).execute();
            // An unsuccessful status becomes an IOException naming the code and message; the catch
            // below reports it.
            if (!response.isSuccessful) {
                throw IOException(
                    "Can't get user profile," +
                            "response.code:" + response.code() + " - " + response.message()
                );
            }

            val body = response.body();
            if (body == null || body.isEmpty()) {
                throw IOException("User data profile is empty");
            }

            // A malformed body throws here and is reported like any other failure; missing fields
            // become empty strings through optString instead of failing the parse.
            val json = JSONObject(body);
            val user = AuthUser.builder(json.optString("id"), getSocialId())
                .withFirstName(json.optString("given_name"))
                .withLastName(json.optString("family_name"))
                .withAvatarUrl(json.optString("picture"))
                .build();

            // The cache is written before the callback, still under the lock.
            currentUser = user;
            withContext(Dispatchers.Main) {
                callback.onSuccess(user);
            }
        } catch (e: Exception) {
            failure = e;
        } finally {
            mutex.unlock();
        }
        // The error is reported only after the lock has been released.
        failure?.let { reportError(it) };
    }

    /**
     * Always asks the authorization client again. A result without a token and a task failure both
     * map to NOT_LOGGED_IN; a missing activity maps to NOT_AVAILABLE.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        MRGSLog.function();
        val currentActivity = MRGService.getInstance().currentActivity;
        if (currentActivity != null) {
            val authorizedTask = getAuthorizationResultTask(currentActivity);
            authorizedTask.addOnSuccessListener { result: AuthorizationResult ->
                val accessToken = result.accessToken;
                if (accessToken != null) {
                    setCurrentToken(accessToken);
                    // Passes the freshly wrapped token, not the raw string.
                    callback.accept(currentToken, null);
                } else {
                    callback.accept(null, MRGSError(
                        MRGSAuthenticationError.NOT_LOGGED_IN.code, MRGSAuthenticationError.NOT_LOGGED_IN.description
                    ));
                }
            }.addOnFailureListener { exception ->
                callback.accept(null, MRGSError(
                    MRGSAuthenticationError.NOT_LOGGED_IN.code, MRGSAuthenticationError.NOT_LOGGED_IN.description
                ));
            }
        } else {
            callback.accept(null, MRGSError(
                MRGSAuthenticationError.NOT_AVAILABLE.code,"Current activity is null."
            ));
        }
    }

    /**
     * Wraps the raw string in a new AuthToken tagged with the social id and replaces any earlier
     * token; only the access token is set here.
     */
    internal fun setCurrentToken(token: String) {
        currentToken = AuthToken.builder(getSocialId())
            .withAccessToken(token).build();
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function();
        return getUserAvatar(info, 0, 0, callback);
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        MRGSLog.function();
        // Posting to the UI thread means the empty-URL and missing-context errors reach the
        // callback there, while the download itself moves to IO.
        MRGSThreadUtil.runOnUiThread {
            loadUserAvatar(info, callback);
        }
    }

    private fun loadUserAvatar(user: MRGSUser, callback: MRGSAvatarCallback) {
        val appContext = MRGService.getAppContext();
        // The elvis branch runs only when appContext is null, because the let block otherwise ends
        // in the launched Job, which is never null.
        appContext?.let {
            val imageUrl = user.avatarUrl;
            if (imageUrl.isEmpty()) {
                callback.onError(AuthErrors.apiError("avatar uri is null or empty"));
                return;
            }
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // use closes the stream even if decoding throws; createFromStream returns null
                    // for data it cannot decode, which is handled next.
                    val drawable = URL(imageUrl).openStream().use { Drawable.createFromStream(it, null) };
                    if (drawable == null) {
                        withContext(Dispatchers.Main) {
                            callback.onError(AuthErrors.apiError("Couldn't retrieve avatar, drawable is null"));
                        }
                        return@launch;
                    }
                    val bitmap = drawableToBitmap(drawable);
                    withContext(Dispatchers.Main) {
                        callback.onSuccess(bitmap);
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback.onError(AuthErrors.apiError("Couldn't retrieve avatar: $e"));
                    }
                }
            }
        } ?: callback.onError(AuthErrors.apiError("AppContext not set"));
    }

    /**
     * Returns the bitmap behind a BitmapDrawable when there is one; otherwise renders the drawable
     * onto a new ARGB_8888 canvas.
     */
    internal fun drawableToBitmap(drawable: Drawable): Bitmap {
        var bitmap: Bitmap?;
        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap;
            if (bitmap != null) {
                return bitmap;
            }
        }
        // A drawable with no intrinsic size, which reports -1, gets a 120 by 120 canvas; a 64 by
        // 48 drawable gets a 64 by 48 bitmap.
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            bitmap = Bitmap.createBitmap(
                120,
                120, Bitmap.Config.ARGB_8888
            );
        } else {
            bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            );
        }
        val canvas = Canvas(bitmap!!);
        // Bounds must cover the canvas, since a drawable's bounds default to empty and drawing
        // would then render nothing.
        drawable.setBounds(0, 0, canvas.width, canvas.height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Only logs; the listener is not stored, so it is never called.
     */
    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener) {
        MRGSLog.function();
        MRGSLog.d("GoogleAuthorizationClient#setOnExternalLogoutListener not supported.");
    }

    /**
     * Always logs and returns null, so callers get no achievements object from this client.
     */
    @Deprecated("It will be removed soon.")
    override fun getAchievements(): MRGSAchievements? {
        MRGSLog.function();
        MRGSLog.d("GoogleAuthorizationClient#getAchievements not supported.");
        return null;
    }

    /**
     * Always logs and returns null, so callers get no leaderboards object from this client.
     */
    @Deprecated("It will be removed soon.")
    override fun getLeaderBoards(): MRGSLeaderBoards? {
        MRGSLog.function();
        MRGSLog.d("GoogleAuthorizationClient#getLeaderBoards not supported.");
        return null;
    }
}
