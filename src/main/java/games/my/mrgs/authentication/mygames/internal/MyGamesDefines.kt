/*
 * Shared constants for MyGames authentication: JSON field names, the host and hub path, the
 * stored-token key, and the polling limits used by the session token checker.
 */
package games.my.mrgs.authentication.mygames.internal

object MyGamesDefines {

    const val J_CLIENT_ID = "client_id"

    const val J_IN_GAME_ID = "ingame_id"

    const val J_SESSION_TOKEN = "session_token"

    const val J_ACCESS_TOKEN = "access_token"

    const val CHECK_SESSION_TOKEN_LIMIT_ATTEMPT = 8

    const val DEFAULT_HOST = "account.my.games"

    const val KEY_SESSION_TOKEN = "games.my.mrgs.auth.mygames.session_token"

    const val PATH_SUBSCRIPTION = "/subscription/"

    /**
     * At the attempt cap of 8, the wait is 56.25 × 64 = 3600 seconds.
     */
    const val CHECK_SESSION_TOKEN_INTERVAL = 56.25 // Seconds, multiplied by attempt^2

    const val SESSION_TOKEN_LIFETIME = 86400 // Seconds

    const val TAG = "MRGSMyGamesAuth"

    const val PATH_HUB = "pub/mygamesHub.php"
}
