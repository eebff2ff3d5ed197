/*
 * Wires payments into the service lifecycle: init creates the MRGSBilling singleton from the
 * options bundle, loads Samsung SDK parameters and starts the client for the named store. Activity
 * start and stop reach the billing instance as resume and pause, but only once that instance
 * exists. Upload results delivered to this delegate become requestSuccess or requestFail calls on
 * the same instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

// Класс-обертка кардинирующий работу с модулем платежей.
class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private final static String TAG = "MRGSBilling";
    /**
     * Filled by updateSdkParams; init then reads isEnable and getOperationMode from it, so the
     * parameters must be loaded before the Samsung check.
     */
    private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

    @Override
    public String getName() {
        return "MRGSBillingModule";
    }

    @Override
    public String getVersion() {
        return MRGSRecommendationsVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSRecommendationsVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }


    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams) {
        MRGSIntegrationCheck.getInstance().bankEnabled();
        service.registerTransferManagerDelegate("BankCheckReceipt", this);
        // updateOptions runs first because it creates the billing instance whose name is checked
        // below. The non-short-circuit &= still runs updateSdkParams when the options step fails,
        // and result ends false if either step fails.
        boolean result = updateOptions(optionsParams);
        result &= updateSdkParams(sdkParams);
        if (MRGSBilling.instance().getBillingName().equals("google")) {
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
        }
		if (MRGSBilling.instance().getBillingName().equals("samsung") && samsungBillingSdk.isEnable()) {
            MRGSSamsungIAP.instance().init(MRGService.getAppContext(), samsungBillingSdk.getOperationMode());
        }
        if (MRGSBilling.instance().getBillingName().equals("huawei")){
            MRGSHuaweiBilling.instance().init(MRGService.getAppContext());
        }
        return result;
    }

    @Override
    public void onStart(Activity activity) {
        // Skipped when no billing instance was created, for example when the options bundle had no
        // "billing" entry.
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onResume();
        }
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onPause();
        }
    }

    /**
     * Reads the action from sendingParams at params.GET.action and reports code 6 with a
     * "[NetProblem]" message. A gap anywhere in that path, or no billing instance, leaves only the
     * log line. Example: action "check" with error "timeout" gives "[NetProblem] check - timeout",
     * and a null error gives "[NetProblem] check - unknown".
     */
    @Override
    public void uploadFailed(MRGSMap sendingParams, String errorDescription, MRGSMap userData) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorDescription);
        if (sendingParams != null) {
            MRGSMap params = (MRGSMap)sendingParams.valueForKey("params");
            if (params != null) {
                MRGSMap get = (MRGSMap)params.valueForKey("GET");
                if (get != null) {
                    String action  = (String)get.valueForKey("action");
                    if (MRGSBilling.isInstantiated()) {
                        MRGSPayLog.log("uploadFailed", action + " - " + errorDescription);
                        if (errorDescription != null) {
                            MRGSBilling.instance().requestFail( 6, "[NetProblem] " + action + " - " + errorDescription, null, userData);
                        } else {
                            MRGSBilling.instance().requestFail( 6, "[NetProblem] " + action + " - unknown", null, userData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on a JSON reply that has an "action" key and only when a billing instance exists.
     * An "errorText" field yields requestFail with code 5 and a "[SrvAns]" prefix; without it,
     * requestSuccess gets the "response" field. The "sq" field is passed as text, or as an empty
     * string when absent.
     */
    @Override
    public void uploadFinished(String data, MRGSMap userData) {
        MRGSLog.v("MRGSBillingModule uploadFinished");
        MRGSMap response = MRGSJson.mapWithString(data);
        if ( response != null && response.valueForKey( "action" ) != null)  {

            if ( MRGSBilling.isInstantiated() ) {
                Object payStat = userData.getFromPath( "SENDING_PARAMS", "PAYMENT_STAT_ONLY" );
                // Replies flagged as payment statistics only are dropped; a missing flag counts as
                // false.
                boolean paymentStatOnly = payStat != null ? (Boolean) payStat : false;
                if (!paymentStatOnly) {
                    Object errorText = response.valueForKey( "errorText" );
                    Object sq = response.valueForKey( "sq" );
                    if ( errorText != null ) {
                        String errorString = errorText.toString();
                        MRGSBilling.instance().requestFail( 5, "[SrvAns]" + errorString, sq != null ? sq.toString() : "", userData );
                    } else {
                        MRGSBilling.instance().requestSuccess( response.valueForKey( "response" ).toString(), sq != null ? sq.toString() : "", userData );
                    }
                }
            } else {
                MRGSLog.v("MRGSBillingModule no billing instance");
            }
        }
    }

    /**
     * Copies each entry of the sub-bundle named by the Samsung SDK as a string parameter, and
     * returns true even when that sub-bundle is absent.
     */
    boolean updateSdkParams(Bundle bundle) {
        MRGSLog.function();
        Bundle params = bundle.getBundle(samsungBillingSdk.getSdkName());
        if (params != null) {
            for (String key : params.keySet()) {
                samsungBillingSdk.setParam(key, params.getString(key));
            }
        }
        return true;
    }

    /**
     * Needs a non-empty bundle with a "billing" entry, whose value names the store and creates the
     * billing singleton. Otherwise the problem is recorded with the integration check, logged, and
     * false is returned.
     */
    boolean updateOptions(Bundle optionsParams) {
        MRGSLog.function();
        if (optionsParams != null && !optionsParams.isEmpty()) {
            if (!optionsParams.containsKey("billing")) {
                MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams does not contain a \"billing\" param");
                MRGSLog.error(TAG + "optionsParams does not contain a \"billing\" param");
                return false;
            }
            MRGSBilling.createInstance((String) optionsParams.get("billing"));
        } else {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams is null or empty");
            MRGSLog.error(TAG + "optionsParams is null or empty");
            return false;
        }
        return true;
    }
}
