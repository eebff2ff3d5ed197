/*
 * Decides whether Didomi should be initialized, trying the stored compliance JSON in shared
 * preferences first. If that read fails for any reason, it POSTs to the host's checkDidomi
 * endpoint and caches a successful answer in this instance. A failed request or a bad response
 * defaults to true.
 */
package games.my.mrgs.didomi.internal.api

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class Api(private val hosts: MRGSHost) {

    /**
     * Connect and read each time out after 15 seconds, which limits how long the server fallback
     * can block.
     */
    private val httpClient = RestClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    // remembered result of the server check
    private var shouldInitializeDidomi: Boolean? = null

    /**
     * Checks whether Didomi should be initialized, using stored compliance info or, failing that, the server
     *
     * @return true if Didomi should be initialized
     */
    suspend fun shouldInitializeDidomi(context: Context, didomiKey: String): Boolean {
        // Runs on the IO dispatcher because the preference read and the blocking execute call both
        // do I/O.
        return withContext(Dispatchers.IO) {
            try {
                val sp = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
                // A missing key throws here through !!, so it reaches the catch branch just as
                // malformed JSON or a missing showDidomi field would.
                val state = sp.getString("latest_compliance", null)!!

                val showDidomi = JSONObject(state).getInt("showDidomi")

                showDidomi == 1
            } catch (e: Exception) {
                Log.d("MRGSDidomi", "Couldn't read compliance info, cause: ${e.message}")

                // The cache is set only after a successful server answer, so a failed request is
                // tried again on the next call.
                if (shouldInitializeDidomi != null) {
                    shouldInitializeDidomi!!
                } else {
                    var url = hosts.getMRGSHost() + "pub/checkDidomi.php"
                    val idCacheGdpr = MRGSIDCache.getGDPRHash()
                    if (idCacheGdpr.isPresent) {
                        // The GDPR hash is added as a query parameter only when the ID cache holds
                        // one.
                        url += "?gdprHash=${idCacheGdpr.get()}"
                    }
                    val mrgsApplication = MRGSApplication.getInstance()
                    val requestBody = JSONObject().apply {
                        put("didomiAppKey", didomiKey)
                        put("appVersion", mrgsApplication.applicationVersion)
                        put("appBuild", mrgsApplication.applicationBuild)
                        put("libVersion", "6.23.0:11417")
                    }
                    val request = HttpRequest.Builder()
                        .url(url)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, requestBody.toString()))
                        .build()
                    return@withContext try {
                        val response = httpClient.newCall(request).execute()
                        // A null body or a missing response object throws and falls through to the
                        // default of true.
                        val result = JSONObject(response.body()!!).getJSONObject("response").getInt("showDidomi") == 1
                        shouldInitializeDidomi = result
                        result
                    } catch (e2: Exception) {
                        // in case of unexpected error, we won't disable didomi
                        Log.d("MRGSDidomi", "Couldn't check didomi, cause: ${e2.message}")
                        true
                    }
                }
            }
        }
    }
}
