package games.my.mrgs.authentication.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());

    private void installBrowser(String packageName, boolean customTabs) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        packageManager.addIntentFilterForActivity(activity, view);
        if (customTabs) {
            ComponentName service = new ComponentName(packageName, packageName + ".Tabs");
            packageManager.addServiceIfNotPresent(service);
            packageManager.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        }
    }

    @Test
    public void customTabsBrowserIsChosen() throws Exception {
        installBrowser("org.example.plain", false);
        installBrowser("com.android.chrome", true);
        assertEquals("com.android.chrome", CustomTabsUtils.getPackage(app));
    }

    @Test
    public void browserWithoutCustomTabsLeavesTheChoiceToTheSystem() throws Exception {
        installBrowser("org.example.plain", false);
        assertEquals(CustomTabsUtils.BROWSER_SYSTEM_CHOICE, CustomTabsUtils.getPackage(app));
    }

    @Test
    public void noBrowserGivesNull() {
        assertNull(CustomTabsUtils.getPackage(app));
    }

    @Test
    public void playGamesOnPcGivesNull() throws Exception {
        installBrowser("com.android.chrome", true);
        packageManager.setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertNull(CustomTabsUtils.getPackage(app));
    }
}
