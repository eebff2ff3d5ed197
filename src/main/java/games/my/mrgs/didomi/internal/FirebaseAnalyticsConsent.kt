/*
 * Passes consent choices to Firebase Analytics when the host app includes it. The check looks the
 * class up by name, so it works without referencing it. The other two functions call
 * FirebaseAnalytics directly.
 */
package games.my.mrgs.didomi.internal

import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics is optional in the host app: check with [isFirebaseAnalyticsLibAvailable]
 * before the other calls.
 */
internal fun isFirebaseAnalyticsLibAvailable(): Boolean {
    return try {
        Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

internal fun setFirebaseAnalyticsConsent(context: Context, analytics: Boolean, ads: Boolean) {
    val analyticsStatus = if (analytics) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
    // One ads flag drives all three ad consent types, so ad storage, ad user data and ad
    // personalization are always granted or denied together. Analytics storage follows its own
    // flag.
    val adsStatus = if (ads) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
    FirebaseAnalytics.getInstance(context).setConsent(
        mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to analyticsStatus,
            FirebaseAnalytics.ConsentType.AD_STORAGE to adsStatus,
            FirebaseAnalytics.ConsentType.AD_USER_DATA to adsStatus,
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to adsStatus
        )
    )
}

internal fun setFirebaseAnalyticsCollectionEnabled(context: Context, enabled: Boolean) {
    // Independent of the consent map: this switches collection on or off for the app's
    // FirebaseAnalytics instance.
    FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled)
}
