package games.my.mrgs.didomi

interface MRGSDidomiListener {

    /**
     * The user's consent is known.
     */
    fun onReceiveConsentStatus()

    fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason)
}
