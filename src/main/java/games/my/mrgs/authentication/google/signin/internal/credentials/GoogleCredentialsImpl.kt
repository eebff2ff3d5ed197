/*
 * Signs a user in with Google through Android Credential Manager and turns the returned Google ID
 * token into MRGS credentials. Each login first asks only for accounts already authorized for the
 * configured client id, with auto-select on. If no such credential exists, it retries once with
 * the Sign in with Google option. Requests run on an IO coroutine, and every callback is switched
 * to the main thread. On success the ID token becomes the access token and the token's account
 * fields become the user; both are pushed to MRGSSocial before the callback gets a Credentials
 * object. No signed-in state is stored, so the status, user, token and avatar queries all answer
 * as logged out.
 */
package games.my.mrgs.authentication.google.signin.internal.credentials

import android.app.Activity
import android.content.Context
import android.util.Base64

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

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
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer

import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val TAG = "GoogleCredentials"

/**
 * The Context is used only to create the credential manager, and params supplies the client id
 * that both credential options are built with.
 */
internal class GoogleCredentialsImpl(
    context: Context,
    private val params: MRGSGoogleSignInParams
) : MRGSGoogleSignIn() {

    /**
     * Created once per instance and reused for every get and clear request made by this object.
     */
    private var credentialManager: CredentialManager = CredentialManager.create(context)

    /**
     * This id is stamped on every token, user and Credentials built here, and is also passed to
     * MRGSSocial.onLogin.
     */
    override fun getSocialId(): String = "google_credentials"

    /**
     * The credential UI needs an activity, so the current one is taken from MRGService. When there
     * is none, no request is made and the error is posted to the UI thread.
     */
    override fun login(callback: MRGSLoginCallback) {
        MRGSLog.function()
        MRGService.getInstance().getCurrentActivity()?.let {
            this.login(it, callback)
        } ?: run {
            MRGSLog.d("GoogleCredentials can't logged in, activity is null!")
            MRGSThreadUtil.runOnUiThread {
                callback.onError(AuthErrors.apiError("GoogleCredentials can't logged in, activity is null!"))
            }
        }
    }

    /**
     * The scopes are ignored, and the call goes through the same activity lookup as the plain
     * login.
     */
    override fun login(scopes: MutableList<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        this.login(callback)
    }

    /**
     * The first attempt is limited to accounts already authorized for this client id, with
     * auto-select enabled.
     */
    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()
        loginInternal(
            activity,
            GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(true)
                .setServerClientId(params.clientId).setAutoSelectEnabled(true).build(),
            callback
        )
    }

    /**
     * Retrieve Google ID tokens
     * @param activity Activity context to show the account selector UI.
     * @param credentialOption credentials request options
     * @param callback A callback needed to receive the response to the call.
     */
    private fun loginInternal(
        activity: Activity,
        credentialOption: CredentialOption,
        callback: MRGSLoginCallback
    ) {
        // Each request carries exactly one option, so the fallback below builds a fresh request
        // instead of adding a second option.
        val credentialRequest: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(credentialOption)
            .build()
        // Each call creates a new IO scope that is not stored, so nothing in this class cancels a
        // pending request when the activity goes away.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = credentialManager.getCredential(
                    activity,
                    credentialRequest
                )
                // handleSignIn delivers the callback itself on both success and failure.
                handleSignIn(result, callback)
            } catch (e: NoCredentialException) {
                // The Sign in with Google option is the last resort: its failure is the result.
                if (credentialOption is GetSignInWithGoogleOption) {
                    MRGSLog.d("GoogleCredentials login credential exception: $e")
                    withContext(Dispatchers.Main) {
                        callback.onError(AuthErrors.apiError(e.message))
                    }
                    return@launch
                }
                // Only the first attempt reaches this point: no authorized account matched, so the
                // flow falls back to the Sign in with Google option.
                MRGSLog.d("GoogleCredentials try login with google options")
                // check if don't have any google account attached to device and show
                // signIn with Google
                val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(params.clientId)
                    .build()
                // The fallback launches a second coroutine from inside this one and stops after
                // one level. Example: no authorized account leads to a retry with
                // GetSignInWithGoogleOption. If that also finds nothing, its NoCredentialException
                // takes the branch above and the error is reported.
                loginInternal(activity, signInWithGoogleOption, callback)
            } catch (e: GetCredentialException) {
                // Any other failure, including the user cancelling, ends the flow at once without
                // a fallback, even on the first attempt.
                MRGSLog.d("GoogleCredentials login credential exception: $e")
                withContext(Dispatchers.Main) {
                    callback.onError(AuthErrors.apiError(e.message))
                }
            }
        }
    }

    /**
     * Runs on the IO coroutine, and every exit switches to Main before calling the callback
     * exactly once.
     */
    private suspend fun handleSignIn(result: GetCredentialResponse, callback: MRGSLoginCallback) {
        val credential = result.credential

        // check if credential is of type Custom
        if (credential !is CustomCredential) {
            MRGSLog.d("GoogleCredentials unexpected type of credential")
            withContext(Dispatchers.Main) {
                callback.onError(
                    AuthErrors.apiError("Unexpected type of credential class: $credential")
                )
            }
            return
        }

        // A custom credential of any other type is rejected rather than parsed.
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            MRGSLog.d("GoogleCredentials Unexpected credential type: ${credential.type}")
            withContext(Dispatchers.Main) {
                callback.onError(
                    AuthErrors.apiError("Unexpected credential type: ${credential.type}")
                )
            }
            return
        }

        try {
            // createFrom throws GoogleIdTokenParsingException when the data is not a valid ID
            // token credential. That exception is the only failure caught below.
            val responseCredential = GoogleIdTokenCredential.createFrom(credential.data)
            // The raw ID token serves as the access token. Its expiration comes from the JWT exp
            // claim, which is seconds since the epoch, or 0 when the claim cannot be read.
            val accessToken = AuthToken.builder(getSocialId())
                .withAccessToken(responseCredential.idToken)
                .withExpirationDate(getExpirationTime(responseCredential.idToken))
                .build()
            val user = getUserFromGoogleCredential(responseCredential)
            // The user info reaches MRGSSocial before the Credentials object exists and before
            // onLogin runs, all still on the IO thread.
            sendUserInfoToMRGS(accessToken, user)
            val credentials = Credentials(getSocialId())
            credentials.setAccessToken(accessToken)
            credentials.setUser(user)
            // The user id repeats the credential id that was used to build the AuthUser.
            credentials.setUserId(user.userId)
            MRGSSocial.onLogin(getSocialId())
            withContext(Dispatchers.Main) {
                callback.onSuccess(credentials)
            }
        } catch (e: GoogleIdTokenParsingException) {
            MRGSLog.d("GoogleCredentials received an invalid google id token response $e")
            withContext(Dispatchers.Main) {
                callback.onError(
                    AuthErrors.apiError(
                        "GoogleCredentials received an invalid google id token response $e"
                    )
                )
            }
        }
    }

    private fun getUserFromGoogleCredential(googleIdTokenCredential: GoogleIdTokenCredential): MRGSUser {
        // This is null when the account has no picture, which leaves the avatar URL null.
        val pictureUrl = googleIdTokenCredential.profilePictureUri?.toString()
        // The credential's given name is used as the first name and its family name as the last
        // name. Both may be null.
        val user = AuthUser.builder(googleIdTokenCredential.id, getSocialId())
            .withFirstName(googleIdTokenCredential.givenName)
            .withLastName(googleIdTokenCredential.familyName)
            .withAvatarUrl(pictureUrl)
            .build()
        return user
    }

    /**
     * Merges the user bundle and the token bundle into one Bundle. If both use the same key, the
     * token's value wins because it is put last.
     */
    private fun sendUserInfoToMRGS(accessToken: MRGSAccessToken, user: MRGSUser) {
        val userInfo = AuthUtils.toBundle(getSocialId(), user)
        userInfo.putAll(AuthUtils.toBundle(accessToken))
        MRGSSocial.setUserInfo(userInfo)
    }

    /**
     * The scopes are ignored here as well.
     */
    override fun login(activity: Activity, scopes: MutableList<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        this.login(activity, callback)
    }


    /**
     * Returns before the clear finishes. A failure is only logged, and no callback reports the
     * outcome.
     */
    override fun logout() {
        MRGSLog.function()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                MRGSLog.d("GoogleCredentials logout success.")
            } catch (e: Exception) {
                MRGSLog.d("GoogleCredentials can't logged out: $e")
            }
        }
    }

    /**
     * Always false, because nothing from a successful login is kept. Callers must hold on to the
     * Credentials from onSuccess themselves.
     */
    override fun isLoggedIn(): Boolean {
        MRGSLog.function()
        return false
    }

    /**
     * Answers right away on the caller's thread, unlike login, which answers on the main thread.
     */
    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) {
        MRGSLog.function()
        callback.accept(isLoggedIn(), null)
    }

    /**
     * Fails at once on the caller's thread, since no user is kept.
     */
    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        callback.onError(AuthErrors.apiError("GoogleCredentials current user is always null!"))
    }

    /**
     * Always reports NOT_LOGGED_IN, which matches isLoggedIn.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        MRGSLog.function()
        callback.accept(
            null,
            MRGSError(
                MRGSAuthenticationError.NOT_LOGGED_IN.code,
                MRGSAuthenticationError.NOT_LOGGED_IN.description
            )
        )
    }

    /**
     * Passes 0 for width and height. The sized overload never reads them, because it always fails.
     */
    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        getUserAvatar(info, 0, 0, callback)
    }

    override fun getUserAvatar(
        info: MRGSUser,
        width: Int,
        height: Int,
        callback: MRGSAvatarCallback
    ) {
        MRGSLog.function()
        callback.onError(AuthErrors.apiError("GoogleCredentials current user is always null! Can't get user avatar."))
    }

    /**
     * The listener is dropped, so an external logout is never reported.
     */
    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        MRGSLog.d("GoogleCredentials#setOnExternalLogoutListener not supported.")
    }

    @Deprecated("It will be removed soon.")
    override fun getAchievements(): MRGSAchievements? {
        MRGSLog.function()
        MRGSLog.d("GoogleCredentials#getAchievements not supported.")
        return null
    }

    @Deprecated("It will be removed soon.")
    override fun getLeaderBoards(): MRGSLeaderBoards? {
        MRGSLog.function()
        MRGSLog.d("GoogleCredentials#getLeaderBoards not supported.")
        return null
    }

    /**
     * Example: for a token made of three dot-separated parts, only the middle part is decoded and
     * its exp number is read. Any failure is caught and yields 0: a wrong part count, bad base64,
     * text that is not JSON, or a missing or non-numeric exp.
     */
    private fun getExpirationTime(idToken: String): Long {
        return try {
            // the JWT payload is base64url-encoded without padding
            val byte = Base64.decode(splitToken(idToken)[1], Base64.URL_SAFE or Base64.NO_PADDING)
            val decoded = String(byte, StandardCharsets.UTF_8)
            JSONObject(decoded).getLong("exp")
        } catch (e: Exception) {
            MRGSLog.d("GoogleCredentials get expiration time error: $e")
            0
        }
    }

    /**
     * Splits on dots and drops trailing empty pieces. When the token ends with a dot, an empty
     * third part is put back. Example: "a.b." splits to a, b and an empty piece; trimming leaves
     * two parts, and the trailing dot restores three. Any count other than three throws, and
     * getExpirationTime turns that into 0.
     */
    private fun splitToken(token: String): Array<String> {
        val regex = "\\.".toRegex()
        var toks = token.split(regex).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (toks.size == 2 && token.endsWith(".")) {
            toks = arrayOf(toks[0], toks[1], "")
        }
        if (toks.size != 3) {
            throw Exception(
                String.format(
                    "GoogleCredentials The token was expected to have 3 parts, but got %s.",
                    toks.size
                )
            )
        }
        return toks
    }
}
