/*
 * Passes consent outcomes to the core dispatcher and, when the Firebase option is on, turns them
 * into Firebase analytics consent. Skip callbacks map the skip reason to a ConsentStatus. A
 * non-TCF country grants both consents, while a timeout reuses vendor ids that consentChanged
 * saved under the user defaults key "didomi.enabled_vendors". The enableFirebaseConsentSetting
 * flag gates every Firebase call, so it must be set before the callbacks fire for them to reach
 * Firebase.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGS
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomi.InitializationSkipReason
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.ConsentStatus
import games.my.mrgs.internal.CoreDispatcher

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener

internal class ConsentManager(private val didomi: Didomi) : EventListener(), MRGSDidomiListener {

    /**
     * When enabled, analytics consent will be automatically synced with Firebase,
     * requires FirebaseAnalytics to be available in the project.
     */
    private var enableFirebaseConsentSetting: Boolean = false
    /**
     * The flag is stored even when the library is missing, which only logs a warning. Every
     * Firebase path checks availability again before acting.
     */
    fun enableFirebaseConsentSetting(isEnabled: Boolean) {
        enableFirebaseConsentSetting = isEnabled

        if (isEnabled && !isFirebaseAnalyticsLibAvailable()) {
            Log.w("MRGSDidomi", "enableFirebaseConsentSetting is ignored, cause: Couldn't find FirebaseAnalytics in the project.")
        }
    }

    override fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason) {
        val consentStatus = when (reason) {
            InitializationSkipReason.NOT_TCF_COUNTRY -> ConsentStatus.NOT_TCF_COUNTRY
            InitializationSkipReason.TIMEOUT -> ConsentStatus.TIMEOUT
        }
        CoreDispatcher.dispatchConsentStatus(consentStatus)

        // A null context returns here, after the status has already been dispatched, so only the
        // Firebase part is skipped.
        if (enableFirebaseConsentSetting && isFirebaseAnalyticsLibAvailable()) {
            val context = MRGService.getAppContext() ?: kotlin.run {
                Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics, cause: context is null.")
                return
            }

            // Collection is switched on before the consent values are applied.
            enableFirebaseAnalyticsCollections()

            when (reason) {
                InitializationSkipReason.NOT_TCF_COUNTRY -> {
                    setFirebaseAnalyticsConsent(context, true, true)
                }
                InitializationSkipReason.TIMEOUT -> {
                    // If no vendors were ever saved, the empty default gives false for both
                    // analytics and ads. For example, a saved {"google"} gives analytics false and
                    // ads true.
                    val enabledVendorIds = MRGS.getUserDefaultsStrings("didomi.enabled_vendors", emptySet())!!
                    setFirebaseConsent(enabledVendorIds)
                }
            }
        }
    }

    /**
     * Only enables collection here. Consent values come from consentChanged or the skip path.
     */
    override fun onReceiveConsentStatus() {
        CoreDispatcher.dispatchConsentStatus(ConsentStatus.FINISHED)
        enableFirebaseAnalyticsCollections()
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        // Vendors are read from the Didomi user status, not from the event.
        val enabledVendors = didomi.userStatus.vendors.global.enabled

        //region saved Google vendors, read back when initialization times out
        val enabledLegacyVendors = mutableSetOf<String>()
        // Only the two ids that setFirebaseConsent checks are kept. The saved set is overwritten
        // on every change and may be empty.
        if (enabledVendors.contains("google")) enabledLegacyVendors.add("google")
        if (enabledVendors.contains("c:googleana-4TXnJigR")) enabledLegacyVendors.add("c:googleana-4TXnJigR")
        MRGS.setUserDefaultsStrings("didomi.enabled_vendors", enabledLegacyVendors)
        //endregion

        setFirebaseConsent(enabledVendors)
    }

    private fun enableFirebaseAnalyticsCollections() {
        if (enableFirebaseConsentSetting && isFirebaseAnalyticsLibAvailable()) {
            val context = MRGService.getAppContext() ?: kotlin.run {
                Log.e("MRGSDidomi", "Couldn't set FirebaseAnalyticsCollectionEnabled, cause: context is null.")
                return
            }

            setFirebaseAnalyticsCollectionEnabled(context, true)
        }
    }

    private fun setFirebaseConsent(enabledVendorIds: Set<String>) {
        if (enableFirebaseConsentSetting && isFirebaseAnalyticsLibAvailable()) {
            val context = MRGService.getAppContext() ?: kotlin.run {
                Log.e("MRGSDidomi", "Couldn't set FirebaseAnalytics consent, cause: context is null.")
                return
            }
            // Each flag is true only when its exact vendor id is in the set.
            val analyticsEnabled = enabledVendorIds.contains("c:googleana-4TXnJigR")
            val adsEnabled = enabledVendorIds.contains("google")

            setFirebaseAnalyticsConsent(context, analyticsEnabled, adsEnabled)
        }
    }

}
