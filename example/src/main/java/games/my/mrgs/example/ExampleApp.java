/*
 * Drives the SDK end to end inside a Robolectric activity. It seeds a signed-in Google account, a
 * compliance entry and a consent notice, registers listeners, starts MRGService with the JSON
 * settings, and then runs a Google login, a Facebook share through a Custom Tab redirect, and a
 * consent choice. Each step sets an AtomicBoolean from its callback, and runUntil pumps the main
 * looper until that flag flips, so the steps run strictly one after another. main runs the same
 * test through JUnitCore and turns the outcome into the process exit code.
 */
package games.my.mrgs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.ShareController;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.CoreDispatcher;

import io.didomi.sdk.Didomi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A host app's part: it starts the SDK and uses Google sign-in, Facebook share and Didomi consent.
 * It runs under Robolectric, the Android host here; the user's device and choices are played
 * through the stand-ins' setup calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * MRGService.service hands each top-level object to the module of that name. The clientId is
     * the same value DeviceAccounts.signIn receives in run, and the apiKey is the one given to
     * Didomi.publishNotice.
     */
    private static final String SETTINGS = "{"
            + "\"GoogleGames\": {\"enable\": true, \"clientId\": \"example-client\"},"
            + "\"Didomi\": {\"apiKey\": \"example-didomi-key\", \"enableFirebaseConsent\": true}}";

    /**
     * Runs this class's tests without an external runner and prints each failure's stack trace;
     * the exit code is 0 only when every test passed, otherwise 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so a resumed activity is
        // what MRGService.service and the share receive.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The user's device: a Google account already used with this game, and the compliance
        // info and consent notice Didomi shows.
        DeviceAccounts.add(new GoogleSignInAccount("1001", "ann@example.com", "Ann"),
                new Player("p-1001", "Ann the Brave", null, null));
        DeviceAccounts.signIn("1001", "example-client");
        // commit() writes synchronously, unlike apply(), so the entry is on disk before the SDK
        // starts and reads it.
        activity.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit()
                .putString("latest_compliance", "{\"showDidomi\":1}").commit();
        Didomi.publishNotice("example-didomi-key", true);

        // Both listeners are registered before MRGService.service runs, so they are already in
        // place for events raised while the SDK starts.
        AtomicBoolean consent = new AtomicBoolean();
        CoreDispatcher.addConsentStatusListener(status -> {
            System.out.println("Didomi consent status: " + status);
            consent.set(true);
        });
        AtomicBoolean noticeShown = new AtomicBoolean();
        Didomi.getInstance().onReady(() -> noticeShown.set(true));

        // An empty module-params list, so the modules are configured only by the SETTINGS JSON.
        MRGService.service(activity, new MRGServiceParams(), Collections.emptyList(), new JSONObject(SETTINGS));

        AtomicBoolean signedIn = new AtomicBoolean();
        // Both callbacks set the flag, so runUntil returns on failure as well; only a timeout
        // fails the test at this step.
        MRGSGoogleSignIn.getInstance().login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(Credentials credentials) {
                System.out.println("Google sign-in: user " + credentials.getUserId() + ", token " + credentials.getAccessToken().getAccessToken());
                signedIn.set(true);
            }

            @Override
            public void onError(MRGSError error) {
                System.out.println("Google sign-in failed: " + error);
                signedIn.set(true);
            }
        });
        runUntil(signedIn);

        AtomicBoolean shared = new AtomicBoolean();
        // The redirect URL below uses the scheme "fb" followed by this same value, which is the
        // form FacebookUtils.getRedirectUrl builds from an app id.
        ShareController.shareWithChromeTabs(activity, "123456", new MRGSSocial.ShareCallback() {
            @Override
            public void onSuccess() {
                System.out.println("Facebook share: sent");
                shared.set(true);
            }

            @Override
            public void onError(MRGSError error) {
                System.out.println("Facebook share failed: " + error);
                shared.set(true);
            }
        });
        // The browser: the dialog comes back on its redirect URL with the recipients.
        ActivityController<CustomTabMainActivity> screen = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().pause().stop();
        // The share's started intent creates the screen; pause and stop play the tab covering it.
        // newIntent delivers the redirect to onNewIntent before restart and resume, so the
        // redirect is handled before onResume runs its closed-tab check.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fb123456://authorize?to%5B0%5D=2001&to%5B1%5D=2002")))
                .restart().start().resume();
        runUntil(shared);

        // The user accepts the consent notice.
        runUntil(noticeShown);
        // runUntil(consent) then waits for the CoreDispatcher listener registered above to report
        // a status.
        Didomi.getInstance().setUserConsent(Set.of("google", "c:googleana-4TXnJigR"));
        runUntil(consent);
    }

    /**
     * Polls for up to 10000 ms. Each round idles the main looper so that callbacks posted to it
     * run on this thread, then sleeps 5 ms so that work on other threads can progress.
     */
    private static void runUntil(AtomicBoolean done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked again after the loop, because the loop also ends when the deadline passes.
        if (!done.get()) {
            throw new AssertionError("no result in time");
        }
    }
}
