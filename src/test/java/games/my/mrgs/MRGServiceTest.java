/*
 * Checks that starting the service with default params, no modules and an empty JSON object keeps
 * the application as the app context. It also checks that the current activity is always the
 * activity set up most recently, and that it becomes null when that activity is destroyed.
 */
package games.my.mrgs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void startKeepsAppContextAndTracksCurrentActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MRGService.service(app, new MRGServiceParams(), Collections.emptyList(), new JSONObject());
        assertSame(app, MRGService.getAppContext());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), MRGService.getInstance().getCurrentActivity());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), MRGService.getInstance().getCurrentActivity());

        second.pause().stop().destroy();
        // The first activity is still set up, yet nothing is current, so the service does not fall
        // back to an earlier activity.
        assertNull(MRGService.getInstance().getCurrentActivity());
    }
}
