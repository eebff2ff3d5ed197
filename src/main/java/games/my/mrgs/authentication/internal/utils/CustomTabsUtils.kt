package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService
import games.my.mrgs.MRGSLog

/**
 * Picks which browser package opens the auth page in a Custom Tab.
 */
object CustomTabsUtils {

    /*
    Browsers packages which plugin currently supports.
     */
    private val BROWSERS_PACKAGES = arrayOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.sec.android.app.sbrowser",
        "com.huawei.browser",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.focus",
        "org.mozilla.fenix",
        "com.opera.gx",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.vivaldi.browser.automotive",
        "org.torproject.torbrowser",
        "org.torproject.torbrowser_alpha",
        "com.ecosia.android",
        "com.mi.globalbrowser.mini",
        "com.duckduckgo.mobile.android"
    )

    /**
     * Returned in place of a real package name, so callers must check for it before using the
     * result as a package.
     */
    const val BROWSER_SYSTEM_CHOICE = "games.my.mrgs.BROWSER_SYSTEM_CHOICE"
    private const val GOOGLE_PLAY_GAMES_ON_PC = "com.google.android.play.feature.HPE_EXPERIENCE"

    /**
     * Determines a package for Custom Tabs.
     *
     * 1. Returns `null` on Google Play Games on PC.
     * 2. Returns the package chosen by [CustomTabsClient] among the installed browsers, if any.
     * 3. Otherwise returns a known browser from [BROWSERS_PACKAGES] that supports Custom Tabs.
     * 4. Falls back to [BROWSER_SYSTEM_CHOICE] if any browser or Custom Tabs service is installed.
     *
     * @param context The context used to query the PackageManager.
     * @return A package name of a suitable browser, [BROWSER_SYSTEM_CHOICE] for a system choice,
     *         or `null` if Custom Tabs cannot be used.
     */
    @JvmStatic
    fun getPackage(context: Context): String? {
        val packageManager = context.packageManager
        // On Google Play Games on PC, null is returned before any browser lookup, so Custom Tabs
        // are never offered there.
        if (packageManager.hasSystemFeature(GOOGLE_PLAY_GAMES_ON_PC)) {
            return null
        }

        val installedBrowsers = getDefaultBrowsers(context)
        MRGSLog.d("MRGSAuthentication, found installed browsers: ${installedBrowsers.size}")

        // A null or empty result means none of the found browsers qualified. Flow then falls
        // through to the Custom Tabs service query.
        val defaultBrowserPackage = CustomTabsClient.getPackageName(context, installedBrowsers)
        if (!defaultBrowserPackage.isNullOrEmpty()) {
            MRGSLog.d("MRGSAuthentication, found default browser with custom tab: $defaultBrowserPackage")
            return defaultBrowserPackage
        }

        // This action is used to find package names with support of custom tabs.
        val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val packages: List<String> = packageManager.queryIntentServices(serviceIntent, 0).mapNotNull {
            it?.serviceInfo?.packageName
        }
        MRGSLog.d("MRGSAuthentication, found browsers with custom tab: $packages")
        if (packages.isNotEmpty()) {
            // toHashSet drops the array order. When several known browsers are installed, the pick
            // does not follow the list order.
            for (pkgName in BROWSERS_PACKAGES.toHashSet()) {
                if (packages.contains(pkgName)) {
                    MRGSLog.d("MRGSAuthentication, browser($pkgName will be used")
                    return pkgName
                }
            }
        }

        // If the user has a default browser, we'll offer them the option to choose one when logging in.
        // If there are no default browsers, let's check if there are any applications on the device that support custom tabs
        return if (installedBrowsers.isNotEmpty() || packages.isNotEmpty()) {
            MRGSLog.d("MRGSAuthentication, no browsers were chosen, allow system anything.")
            BROWSER_SYSTEM_CHOICE
        } else {
            MRGSLog.d("MRGSAuthentication, There are not browsers with custom tabs")
            null
        }
    }

    /**
     * Returns the package of every activity that handles a browsable http VIEW intent, not only
     * the default one. A package appears once per matching activity. The list is empty when
     * nothing matches.
     */
    private fun getDefaultBrowsers(context: Context): List<String> {
        val packageManager = context.packageManager
        val browserIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            addCategory(Intent.CATEGORY_BROWSABLE)
            // A bare "http" scheme is enough to match activities that filter on that scheme.
            data = Uri.fromParts("http", "", null)
        }

        val packages = mutableListOf<String>()
        val resolveInfo = packageManager.queryIntentActivities(browserIntent, 0)
        resolveInfo.mapNotNull { it.activityInfo?.packageName }.forEach { packages.add(it) }
        return packages
    }
}
