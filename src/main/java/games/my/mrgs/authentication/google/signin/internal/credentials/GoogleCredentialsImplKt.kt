package games.my.mrgs.authentication.google.signin.internal.credentials

/**
 * Log tag for this file. Being private, it cannot clash with other top-level TAG constants.
 */
private const val TAG = "GoogleCredentials"
