/*
 * Drives the share flow through CustomTabMainActivity and records which callback fires. share()
 * starts the flow from a game activity and builds the screen from the intent that activity
 * started. It then checks that the screen opened a VIEW intent whose URL carries the app id and a
 * redirect to the fb123 scheme, and pauses and stops the screen while the tab is in front. Each
 * test resumes the screen, with or without a redirect intent, and expects exactly one recorded
 * outcome.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The test plays the browser: it brings the screen back, with or without the redirect URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {

    /**
     * Outcomes in arrival order: the string "success" from onSuccess, or the MRGSError passed to
     * onError.
     */
    private final List<Object> results = new ArrayList<>();

    private ActivityController<CustomTabMainActivity> share() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ShareController.shareWithChromeTabs(game, "123", new MRGSSocial.ShareCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // The game activity's next started intent targets the tab screen, and building the screen
        // from it passes along the app id and callback setup.
        ActivityController<CustomTabMainActivity> screen = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        Intent tab = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString().startsWith("https://m.facebook.com/dialog/send?app_id=123&redirect_uri=fb123%3A%2F%2Fauthorize"));
        // Pausing and stopping match the tab taking the foreground, so a later resume is read as
        // the user coming back.
        return screen.pause().stop();
    }

    private void redirect(ActivityController<CustomTabMainActivity> screen, String url) {
        // newIntent delivers the redirect URL before the restart and resume, in the same order as
        // a return through the redirect scheme.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).restart().start().resume();
        // Runs tasks posted to the main looper, so a callback posted there has fired before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void redirectWithRecipientsSucceedsOnce() {
        ActivityController<CustomTabMainActivity> screen = share();
        // Percent-encoded to[0] and to[1] recipient ids mark a completed share; the trailing
        // fragment does not stop it from succeeding.
        redirect(screen, "fb123://authorize?to%5B0%5D=11&to%5B1%5D=22#_=_");
        // Exactly one success, and the screen finishes itself afterwards.
        assertEquals(List.of("success"), results);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void redirectWithoutRecipientsFails() {
        // A redirect with only an error code and no recipients is reported as an API error.
        redirect(share(), "fb123://authorize?error_code=4201");
        assertEquals(1, results.size());
        assertEquals(MRGSAuthenticationError.API_ERROR.code, ((MRGSError) results.get(0)).getCode());
    }

    @Test
    public void closedTabIsCancelled() {
        // Resuming with no new intent is how a closed tab looks, and it is reported as CANCELED.
        share().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(MRGSAuthenticationError.CANCELED.code, ((MRGSError) results.get(0)).getCode());
    }
}
