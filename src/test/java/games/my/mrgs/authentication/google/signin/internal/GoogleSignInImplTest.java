/*
 * Exercises the sign-in module against accounts registered in DeviceAccounts, each paired with a
 * games player. Each test starts the service with a GoogleGames settings block. It then logs in
 * either silently, with the account signed in beforehand, or through the sign-in screen, where the
 * test delivers the screen's result itself. Outcomes land in the shared LoginResult callback and
 * are read through its credentials and error slots. The avatar tests serve a small PNG from a
 * local HTTP server, which the @After method stops.
 */
package games.my.mrgs.authentication.google.signin.internal;

import static games.my.mrgs.test.Android.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.sun.net.httpserver.HttpServer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;
import games.my.mrgs.test.Android;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInImplTest {

    /**
     * Games sign-in for client-1; with no onlySignIn flag the options default to games sign-in.
     */
    private static final String GAMES = "{\"GoogleGames\":{\"enable\":true,\"clientId\":\"client-1\"}}";
    /**
     * onlySignIn switches to plain sign-in, which loginThroughScreen drives through the sign-in
     * screen.
     */
    private static final String SIGN_IN_ONLY = "{\"GoogleGames\":{\"enable\":true,\"clientId\":\"client-1\",\"onlySignIn\":true}}";

    /**
     * One callback per test instance; credentials and error alias its two result slots so the
     * asserts can read them directly.
     */
    private final Android.LoginResult callback = new Android.LoginResult();
    private final AtomicReference<Credentials> credentials = callback.credentials;
    private final AtomicReference<MRGSError> error = callback.error;
    private HttpServer server;

    @Before
    public void setUp() {
        DeviceAccounts.reset();
        // Every test starts from a single account whose player has no avatar URI.
        addAccount(null);
    }

    private void addAccount(Uri avatar) {
        // The account id 1001 and the player id p-1001 differ, so getUserId shows which identity a
        // login mode returns.
        DeviceAccounts.add(new GoogleSignInAccount("1001", "ann@example.com", "Ann"),
                new Player("p-1001", "Ann the Brave", null, avatar));
    }

    private Credentials loginSilently(String settings) throws Exception {
        Android.start(settings);
        // Signing the account in for client-1 beforehand lets login finish without any screen.
        DeviceAccounts.signIn("1001", "client-1");
        MRGSGoogleSignIn.getInstance().login(callback);
        return await(credentials);
    }

    /** Login through the sign-in screen: the user's answer is the screen's result. */
    private void loginThroughScreen(int resultCode) throws Exception {
        Activity activity = Android.start(SIGN_IN_ONLY);
        MRGSGoogleSignIn.getInstance().login(callback);
        // Runs the login's main-looper posts so the receiver activity has been started before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent receiverIntent = shadowOf(activity).getNextStartedActivity();
        // The receiver screen is built from the intent the game activity started, and on setup it
        // starts the sign-in intent for result.
        ResultReceiverActivity screen = Robolectric.buildActivity(ResultReceiverActivity.class, receiverIntent).setup().get();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The pick is recorded before the result is delivered so that screenResult can describe
        // that account.
        DeviceAccounts.userPicks("1001");
        shadowOf(screen).receiveResult(signIn, resultCode, DeviceAccounts.screenResult(signIn));
    }

    @Test
    public void silentLoginGivesPlayerAndToken() throws Exception {
        Credentials result = loginSilently(GAMES);
        assertEquals("p-1001", result.getUserId());
        String token = result.getAccessToken().getAccessToken();
        // Three dot-separated parts, the shape of a JWT.
        assertEquals(3, token.split("\\.").length);
        // The same player id and token, plus the account email, are published to MRGSSocial's user
        // info.
        assertEquals("p-1001", MRGSSocial.getUserInfo().getString("userId"));
        assertEquals(token, MRGSSocial.getUserInfo().getString("accessToken"));
        assertEquals("ann@example.com", MRGSSocial.getUserInfo().getString("email"));
    }

    @Test
    public void screenLoginInSignInModeGivesAccountId() throws Exception {
        loginThroughScreen(Activity.RESULT_OK);
        Credentials result = await(credentials);
        // In sign-in-only mode the user id is the account id 1001, not the player id that silent
        // games login gives.
        assertEquals("1001", result.getUserId());
        assertTrue(result.getAccessToken().getAccessToken().length() > 0);
    }

    @Test
    public void cancelledScreenGivesError() throws Exception {
        loginThroughScreen(Activity.RESULT_CANCELED);
        // A cancelled sign-in screen is reported as an API error rather than CANCELED, and no
        // credentials are set.
        assertEquals(MRGSAuthenticationError.API_ERROR.code, await(error).getCode());
        assertNull(credentials.get());
    }

    @Test
    public void logoutDropsTheToken() throws Exception {
        String token = loginSilently(GAMES).getAccessToken().getAccessToken();
        AtomicReference<MRGSAccessToken> current = new AtomicReference<>();
        // current is read without waiting, so the test expects the callback to run before
        // getAccessToken returns.
        MRGSGoogleSignIn.getInstance().getAccessToken((t, e) -> current.set(t));
        assertEquals(token, current.get().getAccessToken());

        MRGSGoogleSignIn.getInstance().logout();
        // logout's main-looper posts must run before the logged-in state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!MRGSGoogleSignIn.getInstance().isLoggedIn());
        MRGSGoogleSignIn.getInstance().getAccessToken((t, e) -> error.set(e));
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, error.get().getCode());
    }

    /** Logs in a user whose avatar is at this path of a local server and asks for the avatar. */
    private Android.AvatarResult avatarAt(String path) throws Exception {
        byte[] png = Android.png(3, 2);
        // Port 0 makes the system pick a free port; the avatar URI uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, so any other path, such as /missing.png, gets the server's
        // not-found answer.
        server.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The setUp account is replaced by one whose player avatar points at this server.
        DeviceAccounts.reset();
        addAccount(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path));
        Credentials result = loginSilently(GAMES);
        Android.AvatarResult avatar = new Android.AvatarResult();
        // The user object from the login credentials is passed in, and the outcome goes to the
        // AvatarResult callback.
        MRGSGoogleSignIn.getInstance().getUserAvatar(result.getUser(), avatar);
        return avatar;
    }

    @After
    public void stopServer() {
        // Only the avatar tests create a server, so the field stays null in the others.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void avatarIsLoadedFromItsUrl() throws Exception {
        Bitmap bitmap = await(avatarAt("/avatar.png").avatar);
        // A 3 by 2 size matches Android.png(3, 2), which shows the served bytes were decoded into
        // a bitmap.
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }

    @Test
    public void avatarThatFailsToLoadGivesError() throws Exception {
        Android.AvatarResult avatar = avatarAt("/missing.png");
        assertEquals(MRGSAuthenticationError.API_ERROR.code, await(avatar.error).getCode());
        assertNull(avatar.avatar.get());
    }
}
