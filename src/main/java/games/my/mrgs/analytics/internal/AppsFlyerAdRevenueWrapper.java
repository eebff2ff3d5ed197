/*
 * Forwards ad revenue events to the AppsFlyer ad revenue library, adding MRGS device and user
 * identifiers. A shared static flag records whether the library's classes are usable; initialize
 * sets it, and logAdRevenue checks it before doing any work. Logging fetches the device id
 * asynchronously, then builds the parameters, maps the network name and currency, and sends the
 * event from the callback.
 */
package games.my.mrgs.analytics.internal;

import android.app.Application;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

final class AppsFlyerAdRevenueWrapper {
    private static boolean isInitialized;

    static {
        // The flag starts true, so logAdRevenue tries to send even if initialize never ran; only a
        // NoClassDefFoundError turns it off.
        isInitialized = true;
    }

    /**
     * Matching is exact and case-sensitive, so an unlisted name such as "unity" becomes
     * customMediation; a null name throws NullPointerException from the switch.
     */
    private static MediationNetwork from(String networkName) {
        switch (networkName) {
            case "Yandex":
                return MediationNetwork.Yandex;
            case "Unity":
                return MediationNetwork.Unity;
            case "DirectMonetization":
                return MediationNetwork.directMonetizationNetwork;
            case "ApplovinMax":
                return MediationNetwork.applovinmax;
            case "Appodeal":
                return MediationNetwork.appodeal;
            case "IronSource":
                return MediationNetwork.ironsource;
            case "ChartBoost":
                return MediationNetwork.chartboost;
            case "Tradplus":
                return MediationNetwork.Tradplus;
            case "GoogleAdMob":
                return MediationNetwork.googleadmob;
            case "Topon":
                return MediationNetwork.Topon;
            case "Admost":
                return MediationNetwork.Admost;
            case "Fyber":
                return MediationNetwork.fyber;
            default:
                return MediationNetwork.customMediation;
        }
    }

    static void initialize(Application application) {
        try {
            AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(application).build());
            isInitialized = true;
        } catch (IllegalStateException e) {
            // Ignore
            isInitialized = true;
        } catch (NoClassDefFoundError e) {
            // The library classes are missing at runtime, so later log calls return early.
            isInitialized = false;
        }
    }

    static void logAdRevenue(String adType, String adNetwork, String currencyCode, double value, Map<String, String> attributes) {
        if (!isInitialized) {
            MRGSLog.d("MRGSAnalytics#logAdRevenue wasn't sent, cause: AppsFlyerAdRevenue wasn't initialized.");
            return;
        }

        // Everything below runs in the callback, so the caller gets no result or error, and the
        // event is sent only when the id arrives.
        MRGSDevice.getInstance().getOpenUDID(id -> {
            try {
                Map<String, String> params;
                if (attributes != null) {
                    // The copy leaves the caller's map unchanged; the mrgs_ keys put below
                    // overwrite any caller entries with the same names.
                    params = new HashMap<>(attributes);
                } else {
                    params = new HashMap<>();
                }

                params.put("mrgs_device_id", id);
                String userId = MRGSUsers.getInstance().getCurrentUserId();
                if (MRGSStringUtils.isNotEmpty(userId)) {
                    params.put("mrgs_user_id", userId);
                }

                // A code the JDK does not recognise, such as "XYZ", throws
                // IllegalArgumentException, which is logged and the event dropped.
                Currency currency = Currency.getInstance(currencyCode);
                MediationNetwork network = from(adNetwork);

                AppsFlyerAdRevenue.logAdRevenue(adType, network, currency, value, params);
            } catch (IllegalArgumentException e) {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: " + e);
            } catch (NoClassDefFoundError e) {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: " + e);
                isInitialized = false;
            }
        });
    }
}
