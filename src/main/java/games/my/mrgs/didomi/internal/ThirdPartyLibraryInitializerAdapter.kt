/*
 * Turns Didomi SDK events into MRGSDidomiListener callbacks. When the SDK is ready, it reports
 * consent status only if consent is not required or the agreement was already accepted. A consent
 * change always reports it. Each consent report goes to the wrapped listener on a background
 * thread, while skipped-initialization notices go to it on the UI thread.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

/**
 * Ready listener, which calls callback when Didomi is ready to display notice and consent info was received
 */
internal class ThirdPartyLibraryInitializerAdapter(private val didomi: Didomi, private val listener: MRGSDidomiListener) : EventListener(), MRGSDidomiListener {

    override fun ready(event: ReadyEvent) {
        // If consent is required but not yet accepted, nothing is reported here, and
        // consentChanged reports it once the user decides.
        if (!didomi.isConsentRequired() || didomi.hasAcceptedAgreement()) {
            onReceiveConsentStatus()
        }
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        // consent is always received
        onReceiveConsentStatus()
    }

    override fun onReceiveConsentStatus() {
        MRGSThreadUtil.invokeInBackground {
            listener.onReceiveConsentStatus()
        }
    }

    override fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason) {
        ThreadUtils.runOnUiThread {
            listener.onInitializationSkipped(reason)
        }
    }
}
