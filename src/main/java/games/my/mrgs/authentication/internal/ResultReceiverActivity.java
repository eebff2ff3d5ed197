package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * A screen without UI that starts an intent for a result and sends the result code, with the data
 * intent under "ACTIVITY_RESULT", to a ResultReceiver.
 */
public final class ResultReceiverActivity extends Activity {

    private static final String EXTRA_INTENT = "games.my.mrgs.EXTRA_INTENT";
    private static final String EXTRA_RECEIVER = "games.my.mrgs.EXTRA_RECEIVER";
    private static final int REQUEST_CODE = 7201;

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver receiver) {
        Intent start = new Intent(activity, ResultReceiverActivity.class);
        start.putExtra(EXTRA_INTENT, intent);
        start.putExtra(EXTRA_RECEIVER, receiver);
        activity.startActivity(start);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the first request is still running.
        if (savedInstanceState == null) {
            startActivityForResult(getIntent().<Intent>getParcelableExtra(EXTRA_INTENT), REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            Bundle result = new Bundle();
            result.putParcelable("ACTIVITY_RESULT", data);
            ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
            if (receiver != null) {
                receiver.send(resultCode, result);
            }
            finish();
        }
    }
}
