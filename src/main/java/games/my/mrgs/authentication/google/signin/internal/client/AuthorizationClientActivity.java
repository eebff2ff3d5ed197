/*
 * Runs one authorization round. startActivity packs the consent PendingIntent and a ResultReceiver
 * into an intent for this screen. onCreate launches the PendingIntent's sender for a result, and
 * onActivityResult turns the outcome into a token or an MRGSError. That result goes out through
 * the receiver before the screen finishes. The receiver is the only link back to the caller's
 * OnResultCallback, since this screen and the caller share nothing but the intent.
 */
package games.my.mrgs.authentication.google.signin.internal.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.OnResultCallback;

/**
 * A screen without UI that shows Google's consent screen and hands back the access token read
 * from its result.
 */
public final class AuthorizationClientActivity extends Activity {

    private static final String EXTRA_PENDING_INTENT = "games.my.mrgs.EXTRA_PENDING_INTENT";
    private static final String EXTRA_RECEIVER = "games.my.mrgs.EXTRA_RECEIVER";
    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_ERROR = "ERROR";
    /**
     * Only results carrying this request code are handled; any others are ignored.
     */
    private static final int REQUEST_CODE = 7202;

    public static void startActivity(Activity activity, PendingIntent pendingIntent, OnResultCallback<String, MRGSError> callback) {
        Intent intent = new Intent(activity, AuthorizationClientActivity.class);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        // The receiver travels in the intent as a Parcelable. Its Handler on the main looper makes
        // onReceiveResult, and therefore the callback, run on the main thread.
        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // RESULT_OK bundles carry KEY_TOKEN; sendError sends every other code with
                // KEY_ERROR.
                if (resultCode == RESULT_OK) {
                    callback.onSuccess(resultData.getString(KEY_TOKEN));
                } else {
                    callback.onFailure(resultData.<MRGSError>getParcelable(KEY_ERROR));
                }
            }
        });
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen has already launched the consent screen, so it is not started a
        // second time; its result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        PendingIntent pendingIntent = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT);
        try {
            // The fill-in intent is null, and the flags mask, flag values and extra flags are all
            // 0, so the PendingIntent is sent exactly as it was built.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            MRGSLog.error("AuthorizationClientActivity can't start consent: " + e);
            sendError(AuthErrors.apiError("Can't start authorization: " + e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Any result other than RESULT_OK, including the user backing out, is reported as
        // canceled.
        if (resultCode != RESULT_OK) {
            sendError(AuthErrors.canceled());
            return;
        }
        try {
            AuthorizationResult result = Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
            // A result without a token is reported as an API error rather than as a success with
            // null.
            if (result.getAccessToken() == null) {
                sendError(AuthErrors.apiError("Authorization gave no access token"));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString(KEY_TOKEN, result.getAccessToken());
            send(RESULT_OK, bundle);
        } catch (ApiException e) {
            sendError(AuthErrors.apiError("Authorization failed: " + e.getMessage()));
        }
    }

    /**
     * Errors always go out with RESULT_CANCELED, the code the receiver handles as failure.
     */
    private void sendError(MRGSError error) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ERROR, error);
        send(RESULT_CANCELED, bundle);
    }

    /**
     * The screen finishes even when no receiver is present, so a launch without EXTRA_RECEIVER
     * closes without reporting.
     */
    private void send(int resultCode, Bundle bundle) {
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) {
            receiver.send(resultCode, bundle);
        }
        finish();
    }
}
