package games.my.mrgs.test;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * Test helpers: the host app's start, and waiting for results posted to the main thread.
 */
public final class Android {

    private Android() {
    }

    /** Starts the SDK as a host app does and returns its resumed activity. */
    public static Activity start(String settings) throws Exception {
        MRGServiceParams params = MRGServiceParams.init("app-1", "secret-1");
        MRGService.service(RuntimeEnvironment.getApplication(), params, Collections.emptyList(), new JSONObject(settings));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A PNG image of the given size. */
    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    /** Runs the main looper until the reference is set, for up to five seconds. */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no result in time", result.get());
        return result.get();
    }
}
