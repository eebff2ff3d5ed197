package games.my.mrgs.test;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.Credentials;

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
        MRGServiceParams params = new MRGServiceParams();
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

    /** A login callback that keeps what it is given. */
    public static final class LoginResult implements MRGSLoginCallback {

        public final AtomicReference<Credentials> credentials = new AtomicReference<>();
        public final AtomicReference<MRGSError> error = new AtomicReference<>();

        @Override
        public void onSuccess(Credentials result) {
            credentials.set(result);
        }

        @Override
        public void onError(MRGSError result) {
            error.set(result);
        }
    }

    /** An avatar callback that keeps what it is given. */
    public static final class AvatarResult implements MRGSAvatarCallback {

        public final AtomicReference<Bitmap> avatar = new AtomicReference<>();
        public final AtomicReference<MRGSError> error = new AtomicReference<>();

        @Override
        public void onSuccess(Bitmap result) {
            avatar.set(result);
        }

        @Override
        public void onError(MRGSError result) {
            error.set(result);
        }
    }
}
