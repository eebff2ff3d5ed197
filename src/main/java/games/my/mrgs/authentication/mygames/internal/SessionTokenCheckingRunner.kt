/*
 * Polls the authentication server with a saved session token until the server returns credentials,
 * the token expires, or the token is rejected as already used. The shared state lives in
 * SessionTokenManager: the token (clearing it stops polling), its attempt counter, and the
 * wasRestored flag. Each pass waits a quadratic backoff and then calls checkAuthentication.
 * Network errors lower the counter, and other failures raise it up to the limit. The token is
 * saved to user defaults after each change.
 */
package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.authentication.mygames.internal.MyGamesDefines.CHECK_SESSION_TOKEN_INTERVAL
import games.my.mrgs.authentication.mygames.internal.MyGamesDefines.CHECK_SESSION_TOKEN_LIMIT_ATTEMPT
import games.my.mrgs.authentication.mygames.internal.MyGamesDefines.KEY_SESSION_TOKEN
import games.my.mrgs.authentication.mygames.internal.MyGamesDefines.SESSION_TOKEN_LIFETIME
import games.my.mrgs.authentication.mygames.internal.api.SessionTokenAlreadyUsedException
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls the server with the stored session token until credentials are received
 * or the token becomes invalid.
 */
internal class SessionTokenCheckingRunner(private val manager: SessionTokenManager) {

    /**
     * Checks the [SessionToken] on servers while it wasn't invalidated.
     * It runs while there is a session token in [SessionTokenManager.sessionToken].
     *
     * Backoff Strategy:
     * Delay before each check is `(i^2 * CHECK_SESSION_TOKEN_INTERVAL) s` (where `i` is attempt number).
     */
    suspend fun run(scope: CoroutineScope) {
        // Starts at 0, so the first check runs with no delay.
        var attempt = 0
        while (scope.isActive) {
            // If another caller clears the token, the loop ends on its next pass.
            val token = manager.sessionToken ?: return

            // Age is measured in seconds against 86400. A token saved 90000 seconds ago is dropped
            // here without any server call.
            if (MRGS.timeUnix() - token.timestamp > SESSION_TOKEN_LIFETIME) {
                MRGSLog.d("MRGSMyGamesAuth#runSessionTokenChecking failed, cause: token expired")
                manager.sessionToken = null
                return
            }

            try {
                // Attempt 1 gives 56.25 s, which toLong truncates to 56 s. Attempt 3 gives 506.25
                // s, which becomes 506 s.
                val postponeTime = CHECK_SESSION_TOKEN_INTERVAL * attempt.toDouble().pow(2)
                delay(TimeUnit.SECONDS.toMillis(postponeTime.toLong()))

                val host = manager.authHostProvider()
                val camId = MRGSUsers.getInstance().currentUserId
                val result = manager.api.checkAuthentication(token.token, host, camId)

                // The token is cleared before the callback, so polling ends even if
                // onCredentialChanged throws.
                manager.sessionToken = null
                manager.onCredentialChanged(result)
            } catch (e: Exception) {
                MRGSLog.d("MRGSMyGamesAuth#runSessionTokenChecking failed, cause: ${e.message}")

                // The coroutine was cancelled, stop checking
                if (e is CancellationException) {
                    // Leaves the loop without clearing the token, so it stays stored.
                    break
                }

                // The token has already been used, there is nothing to check
                if (e is SessionTokenAlreadyUsedException) {
                    MRGSLog.d("MRGSMyGamesAuth stop checking token.")
                    manager.sessionToken = null
                    return
                }

                // Network errors decrease the backoff attempt
                if (e is SocketTimeoutException || e is UnknownHostException ||
                    (e is MRGSHttpException && e.code == 0)
                ) {
                    // A restored token, or one with at most one recorded attempt, retries after
                    // the minimum 56-second wait and leaves the stored counter unchanged.
                    if (manager.wasRestored.get() || token.attempt.get() <= 1) {
                        attempt = 1
                        continue
                    }
                    // Otherwise the counter drops by one and the token is saved. For example, 5
                    // becomes 4, which gives a 900-second wait.
                    attempt = token.attempt.decrementAndGet().also {
                        MRGS.setUserDefaults(KEY_SESSION_TOKEN, token.toJson().toString())
                    }
                    continue
                }

                // On the first non-network failure after a restore, the flag is cleared and the
                // saved counter is reused without being raised.
                if (manager.wasRestored.compareAndSet(true, false)) {
                    attempt = token.attempt.get()
                    continue
                }

                val valueOfAttempt = token.attempt.get()
                // The counter rises by one and is saved, but it never goes past the limit. Once it
                // reaches 8, it stays there and is not saved again.
                attempt = if (valueOfAttempt >= CHECK_SESSION_TOKEN_LIMIT_ATTEMPT) {
                    CHECK_SESSION_TOKEN_LIMIT_ATTEMPT
                } else {
                    token.attempt.incrementAndGet().also {
                        MRGS.setUserDefaults(KEY_SESSION_TOKEN, token.toJson().toString())
                    }
                }
            }
        }
    }
}
