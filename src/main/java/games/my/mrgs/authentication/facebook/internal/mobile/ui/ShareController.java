/*
 * Opens a web dialog for sending a link and reports the outcome to a caller's share callback.
 * shareWithChromeTabs packs the app id, a result receiver wrapping the callback and the dialog
 * type into a bundle, and starts the custom-tab activity with it. A controller built from that
 * bundle loads the dialog URL and watches the web view's URLs for the redirect address. Success,
 * failure or cancellation is sent through the shared ResultReceiver, which passes it to the
 * callback on the main thread.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {

    /**
     * Result code tagging every bundle this controller sends; the receiver ignores any other code.
     */
    private static final int WEB_VIEW_RESULT = 1233123;

    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    /**
     * Format for the dialog path, filled in order with the app id, the encoded redirect URL and
     * the encoded link.
     */
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";

    /**
     * Held weakly so a pending controller does not keep a closed web view alive; close() skips
     * dismissal once it is gone.
     */
    @NonNull
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    /**
     * Comes from the constructor's bundle and is the only channel by which results reach the share
     * callback.
     */
    @NonNull
    private final ResultReceiver resultReceiver;

    @NonNull
    private final String callbackUrl;

    @NonNull
    private final String requestUrl;

    public static void shareWithChromeTabs(@NonNull Activity activity,
                                           @NonNull String appId,
                                           @NonNull MRGSSocial.ShareCallback shareCallback) {
        // The intent carries the receiver, so the callback fires later from that receiver, not
        // from this call.
        Intent intent = createShareIntent(activity, appId, shareCallback);
        activity.startActivity(intent);
    }

    @NonNull
    private static Intent createShareIntent(@NonNull Activity activity,
                                            @NonNull String appId,
                                            @NonNull MRGSSocial.ShareCallback shareCallback) {
        // The constructor reads back "facebook_app_id" and RESULT_RECEIVER_KEY, so these keys must
        // match what it expects.
        Bundle bundle = new Bundle();
        bundle.putString("facebook_app_id", appId);
        bundle.putParcelable(RESULT_RECEIVER_KEY, new ShareResultReceiver(shareCallback));
        bundle.putString("DIALOG_TYPE", "SHARE");
        return CustomTabMainActivity.newIntent(activity, bundle);
    }

    /**
     * Expects args to hold the app id and a ResultReceiver under RESULT_RECEIVER_KEY.
     */
    ShareController(@NonNull WebViewInterface webViewFragment, @NonNull Bundle args) {
        webViewFragmentWeakReference = new WeakReference<WebViewInterface>(webViewFragment);

        String appId = args.getString("facebook_app_id");
        callbackUrl = FacebookUtils.getRedirectUrl(appId);
        requestUrl = "https://m.facebook.com/dialog/" + String.format(Locale.US, SHARE_PATH, appId, Utility.encodeUrl(callbackUrl), Utility.encodeUrl("https://share.example"));
        resultReceiver = args.getParcelable(RESULT_RECEIVER_KEY);
    }

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull String url) {
        // A URL that starts with the redirect address ends the dialog; the result is parsed from
        // it, sent, and the web view closed, and true marks the URL as handled, while any other
        // URL returns false.
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> dataToReceive = tryParseResponse(url);
            sendResultToReceiver(dataToReceive.first, dataToReceive.second);
            close();
            return true;
        }

        return false;
    }

    @NonNull
    @Override
    public String getUrl() {
        return requestUrl;
    }

    private void close() {
        WebViewInterface webViewFragment = webViewFragmentWeakReference.get();
        if (webViewFragment != null) {
            webViewFragment.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Reports cancellation, so the callback gets the canceled error and no user list.
        sendResultToReceiver(null, AuthErrors.canceled());
    }

    @Nullable
    @Override
    public String getCustomTabPackage() {
        return null;
    }

    @Override
    public void saveStateToBundle(@NonNull Bundle bundle) {
        // Keeps the receiver so results after a state restore still reach the original callback.
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString("DIALOG_TYPE", "SHARE");
    }

    @NonNull
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(@NonNull String responseUrl) {
        // The "to" list holds the dialog's recipients; without it the result is an API error
        // rather than success.
        Bundle parameters = Utility.parseResponseUri(responseUrl);
        ArrayList<String> list = parameters.getStringArrayList("to");
        if (list != null) {
            return new MRGSPair<ArrayList<String>, MRGSError>(list, null);
        }
        return new MRGSPair<ArrayList<String>, MRGSError>(null, AuthErrors.apiError("Can not get users list"));
    }

    private void sendResultToReceiver(@Nullable ArrayList<String> users, @Nullable MRGSError error) {
        // The bundle has RESPONSE_ERROR, RESPONSE_KEY, both or neither, depending on which
        // arguments are non-null.
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable(RESPONSE_ERROR, error);
        }
        if (users != null) {
            bundle.putStringArrayList(RESPONSE_KEY, users);
        }
        resultReceiver.send(WEB_VIEW_RESULT, bundle);
    }

    private static class ShareResultReceiver extends ResultReceiver {

        @NonNull
        private final MRGSSocial.ShareCallback callback;

        ShareResultReceiver(@NonNull MRGSSocial.ShareCallback callback) {
            // A handler on the main looper makes the callback run on the main thread, whichever
            // thread sends the result.
            super(new Handler(Looper.getMainLooper()));

            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                // Only an error's presence counts: a bundle without RESPONSE_ERROR is reported as
                // success, and the user list is not passed on.
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }
    }
}
