/*
 * The outcome of consent handling, handed to listeners by CoreDispatcher.dispatchConsentStatus.
 */
package games.my.mrgs.internal;

public enum ConsentStatus {
    NOT_TCF_COUNTRY,
    TIMEOUT,
    FINISHED
}
