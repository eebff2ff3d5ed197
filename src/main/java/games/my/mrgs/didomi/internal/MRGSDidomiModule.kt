/*
 * Starts the Didomi consent SDK as an MRGS module. init checks the settings on the calling thread,
 * then launches a coroutine on the main dispatcher and returns at once. The coroutine asks the
 * MRGS server whether Didomi is needed, then registers listeners and waits up to READY_TIMEOUT_MS
 * for ready or error. Skips are reported through the ThirdPartyLibraryInitializerAdapter built
 * from the same Didomi instance and ConsentManager.
 */
package games.my.mrgs.didomi.internal

import android.app.Application

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.didomi.MRGSDidomi.InitializationSkipReason
import games.my.mrgs.didomi.internal.api.Api
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGSModule
import games.my.mrgs.internal.MRGSModules

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Starts Didomi from the "Didomi" settings block: {"apiKey": "...", "enableFirebaseConsent": true}.
 */
internal class MRGSDidomiModule : MRGSModule {

    override fun init(
        service: MRGService,
        params: MRGServiceParams,
        moduleParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>,
        jsonModuleParams: Map<String, JSONObject>
    ): Boolean {
        // Without a "Didomi" block the module returns false and logs nothing.
        val settings = jsonModuleParams["Didomi"] ?: return false
        val apiKey = settings.optString("apiKey")
        val application = MRGService.getAppContext() as? Application
        // optString gives an empty string for a missing key, so an absent apiKey stops here. So
        // does an app context that is not an Application.
        if (apiKey.isEmpty() || application == null) {
            MRGSLog.d("MRGSDidomi is not started, cause: no apiKey or application.")
            return false
        }

        val didomi = Didomi.getInstance()
        val consentManager = ConsentManager(didomi)
        // Defaults to false when the key is missing.
        consentManager.enableFirebaseConsentSetting(settings.optBoolean("enableFirebaseConsent", false))
        val initializer = ThirdPartyLibraryInitializerAdapter(didomi, consentManager)

        CoroutineScope(Dispatchers.Main).launch {
            if (!Api(MRGSHost()).shouldInitializeDidomi(application, apiKey)) {
                initializer.onInitializationSkipped(InitializationSkipReason.NOT_TCF_COUNTRY)
                return@launch
            }
            // Listeners are added only after the server check passes, so the NOT_TCF_COUNTRY path
            // registers nothing with Didomi.
            didomi.addEventListener(initializer)
            didomi.addEventListener(consentManager)
            // withTimeoutOrNull gives null after 10000 ms and cancels the wait. The isActive
            // checks keep a late callback, after the timeout or after the other callback, from
            // resuming twice.
            val ready = withTimeoutOrNull(READY_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    didomi.onReady { if (continuation.isActive) continuation.resume(true) }
                    didomi.onError { if (continuation.isActive) continuation.resume(false) }
                    // Called after both callbacks are registered, so they are in place before
                    // initialization starts.
                    didomi.initialize(application, DidomiInitializeParameters(apiKey))
                }
            }
            // ready is null after a timeout and false after an error. Both report TIMEOUT, so
            // listeners can't tell the two apart.
            if (ready != true) {
                initializer.onInitializationSkipped(InitializationSkipReason.TIMEOUT)
            }
        }
        // true means only that the start was launched, not that Didomi became ready.
        return true
    }

    override fun getName(): String = MRGSModules.DIDOMI.moduleName

    override fun getVersion(): String = "6.23.0"

    override fun getBuild(): String = "11417"

    /**
     * Joins the version and build with a colon.
     */
    override fun getVersionString(): String = getVersion() + ':' + getBuild()

    private companion object {
        const val READY_TIMEOUT_MS = 10_000L
    }
}
