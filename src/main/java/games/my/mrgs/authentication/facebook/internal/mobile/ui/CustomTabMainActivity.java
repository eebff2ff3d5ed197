/*
 * Builds a ShareController from the launch arguments, opens its URL once in a Custom Tab, and
 * passes the browser's redirect back to it. onPause marks the tab as shown, so a later onResume on
 * a screen that is not finishing counts as a closed tab. The controller's state and that flag are
 * saved and restored, so a recreated screen neither reopens the tab nor loses the dialog.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;

/**
 * Shows a Facebook dialog in a Custom Tab. The browser comes back to this screen on the dialog's
 * redirect URL (onNewIntent); coming back without one means the tab was closed.
 */
public final class CustomTabMainActivity extends Activity implements WebViewInterface {

    private static final String EXTRA_ARGS = "games.my.mrgs.EXTRA_ARGS";
    private static final String KEY_TAB_SHOWN = "TAB_SHOWN";

    private WebViewController controller;
    private boolean tabShown;

    public static Intent newIntent(Activity activity, Bundle args) {
        return new Intent(activity, CustomTabMainActivity.class).putExtra(EXTRA_ARGS, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();
        Bundle extras = getIntent().getBundleExtra(EXTRA_ARGS);
        if (extras != null) {
            args.putAll(extras);
        }
        // Saved state is added after the launch extras, so saved values replace extras that share
        // a key.
        if (savedInstanceState != null) {
            args.putAll(savedInstanceState);
            tabShown = savedInstanceState.getBoolean(KEY_TAB_SHOWN);
        }
        // Only the SHARE type is handled; any other or missing type finishes at once and leaves
        // controller null.
        if (!"SHARE".equals(args.getString("DIALOG_TYPE"))) {
            MRGSLog.error("CustomTabMainActivity unknown dialog type: " + args.getString("DIALOG_TYPE"));
            finish();
            return;
        }
        controller = new ShareController(this, args);
        // The tab is opened only on first creation; after a recreation it was already launched.
        if (savedInstanceState == null) {
            openTab();
        }
    }

    private void openTab() {
        // The browser is chosen in order: the controller's package first, then CustomTabsUtils'
        // pick. With neither, or with BROWSER_SYSTEM_CHOICE, the intent gets no package and the
        // system chooses.
        String packageName = controller.getCustomTabPackage();
        if (packageName == null) {
            packageName = CustomTabsUtils.getPackage(this);
        }
        CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
        if (packageName != null && !CustomTabsUtils.BROWSER_SYSTEM_CHOICE.equals(packageName)) {
            tab.intent.setPackage(packageName);
        }
        tab.launchUrl(this, Uri.parse(controller.getUrl()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getDataString();
        // controller is null when the dialog type was rejected in onCreate.
        if (url != null && controller != null) {
            controller.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set on every pause, including the pause caused by launching the tab itself.
        tabShown = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the tab without a redirect: the user closed it.
        if (tabShown && !isFinishing()) {
            controller.dismiss();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (controller != null) {
            controller.saveStateToBundle(outState);
        }
        outState.putBoolean(KEY_TAB_SHOWN, tabShown);
    }

    @Override
    public void dismiss() {
        finish();
    }
}
