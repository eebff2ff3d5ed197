package games.my.mrgs.didomi

/**
 * Didomi consent. The SDK's start runs it when the settings hold a "Didomi" block with an
 * "apiKey".
 */
class MRGSDidomi private constructor() {

    /**
     * Why Didomi was not initialized.
     */
    enum class InitializationSkipReason {
        /** The MRGS server or the stored compliance info says the user's country needs no notice. */
        NOT_TCF_COUNTRY,

        /** Didomi failed or did not become ready in time. */
        TIMEOUT
    }
}
