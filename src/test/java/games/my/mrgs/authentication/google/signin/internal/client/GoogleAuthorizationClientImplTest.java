/*
 * Tests login with credentialSignIn false, which uses a profile-scope grant on the account and
 * then fetches the user from the userinfo path over HTTPS. A class-wide HTTPS server on a free
 * loopback port answers userinfo only for the currently granted token and also serves an avatar
 * image. A daemon thread accepts CONNECT requests on a second port and pipes the bytes to that
 * server. The https proxy system properties point the client at that second port. Each test
 * registers one account without a player and restarts the service; it then either grants the scope
 * up front or goes through the consent screen.
 */
package games.my.mrgs.authentication.google.signin.internal.client;

import static games.my.mrgs.test.Android.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.test.Android;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Google's userinfo server is stood in on a free local port with a key the test trust store
 * trusts; the HTTPS client reaches it through a local CONNECT tunnel set as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GoogleAuthorizationClientImplTest {

    /**
     * With these settings, login goes through AuthorizationClientActivity, which
     * loginThroughConsent builds.
     */
    private static final String SETTINGS = "{\"GoogleGames\":{\"enable\":true,\"clientId\":\"client-1\",\"credentialSignIn\":false}}";
    private static HttpsServer userInfo;
    /**
     * Loopback listener that acts as the HTTPS proxy; the client's CONNECT requests arrive here.
     */
    private static ServerSocket tunnel;

    private final Android.LoginResult callback = new Android.LoginResult();
    private final AtomicReference<Credentials> credentials = callback.credentials;
    private final AtomicReference<MRGSError> error = callback.error;
    private Activity activity;

    @BeforeClass
    public static void startUserInfoServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The keystore file must exist under target/tls before the class runs, or @BeforeClass
        // fails with an IOException.
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which the tunnel later reads back with
        // getAddress.
        userInfo = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        userInfo.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Answers for the account whose granted token the request carries.
        userInfo.createContext("/oauth2/v1/userinfo", exchange -> {
            // The granted token is looked up on each request, so a grant a test makes after
            // startup is seen.
            String token = DeviceAccounts.tokenFor(Collections.singleton("profile"));
            // The request is valid only when a token exists and the query carries it as
            // access_token; otherwise the answer is 401 with an error body.
            boolean valid = token != null && exchange.getRequestURI().getQuery().contains("access_token=" + token);
            byte[] body = (valid ? "{\"id\":\"1001\",\"given_name\":\"Ann\",\"family_name\":\"Lee\",\"picture\":\"https://www.googleapis.com/ann.png\"}"
                    : "{\"error\":\"invalid_token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(valid ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Every tunnel ends at this server, so the fetch of the picture URL from the userinfo body
        // lands on this path too.
        userInfo.createContext("/ann.png", exchange -> {
            // A 4 by 5 image; avatarIsDownloaded checks its width of 4.
            byte[] png = Android.png(4, 5);
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        userInfo.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    InputStream in = client.getInputStream();
                    // Skips the CONNECT request head by reading up to four CR or LF bytes in a
                    // row, the blank line that ends the headers. For example, the bytes CR LF CR
                    // LF count 1, 2, 3, 4, and any other byte resets the count to 0. End of stream
                    // stops the loop early.
                    for (int end = 0; end < 4; ) {
                        int b = in.read();
                        if (b < 0) break;
                        end = (b == '\r' || b == '\n') ? end + 1 : 0;
                    }
                    // The client then runs its TLS handshake over this socket, and the pipes
                    // forward it unchanged.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // The host and port named in the CONNECT line are ignored; every tunnel
                    // connects to the local HTTPS server.
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), userInfo.getAddress().getPort());
                    pipe(client, server);
                    pipe(server, client);
                }
            } catch (IOException closed) {
                // The tunnel is closed.
            }
        });
        // Daemon, so the blocked accept does not keep the JVM alive once the tests end.
        accept.setDaemon(true);
        accept.start();
        // The standard https.proxyHost and https.proxyPort properties route HTTPS connections that
        // honour them through the tunnel.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    /**
     * Copies one direction of a connection on a daemon thread. When the source ends, shutting down
     * the destination's output passes the end of stream along without closing the socket, so the
     * other direction can still finish.
     */
    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException closed) {
                // Either side has gone.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stopUserInfoServer() throws IOException {
        // The proxy properties are cleared so that later test classes in the same JVM connect
        // directly.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // Closing the listener makes the blocked accept throw, which ends the accept loop.
        tunnel.close();
        userInfo.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        DeviceAccounts.reset();
        DeviceAccounts.add(new GoogleSignInAccount("1001", "ann@example.com", "Ann"), null);
        // The game activity is kept, because the consent flow's first screen is read from its
        // started intents.
        activity = Android.start(SETTINGS);
    }

    /**
     * Grants the profile scope to account 1001 and returns the granted token, which the userinfo
     * handler then accepts.
     */
    private String grant() {
        return DeviceAccounts.grant("1001", Collections.singleton("profile"));
    }

    /** Login through the consent screen, answered with resultCode. */
    private void loginThroughConsent(int resultCode) {
        MRGSGoogleSignIn.getInstance().login(callback);
        // Lets the login's main-looper posts run so AuthorizationClientActivity has already been
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        AuthorizationClientActivity screen = Robolectric.buildActivity(AuthorizationClientActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The consent intent is started through the application, so it is read from the
        // application's shadow rather than from the screen's.
        Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DeviceAccounts.userPicks("1001");
        // The result goes back under the request code of the screen's IntentSender request; a
        // refusal carries no data.
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode,
                resultCode, resultCode == Activity.RESULT_OK ? DeviceAccounts.screenResult(consent) : null);
    }

    @Test
    public void loginWithGrantGivesTokenAndUser() throws Exception {
        String token = grant();
        MRGSGoogleSignIn.getInstance().login(callback);
        Credentials result = await(credentials);
        // The token is the one granted up front, and the user id 1001 comes from the userinfo
        // body.
        assertEquals(token, result.getAccessToken().getAccessToken());
        assertEquals("1001", result.getUserId());
    }

    @Test
    public void loginThroughConsentGrantsTheScope() throws Exception {
        loginThroughConsent(Activity.RESULT_OK);
        Credentials result = await(credentials);
        // Consent leaves a profile grant behind, and its token is what login returns.
        assertEquals(DeviceAccounts.tokenFor(Collections.singleton("profile")), result.getAccessToken().getAccessToken());
        assertEquals("1001", result.getUserId());
    }

    @Test
    public void refusedConsentGivesError() throws Exception {
        loginThroughConsent(Activity.RESULT_CANCELED);
        // Refused consent is reported as CANCELED here, unlike the API error from the sign-in
        // screen in GoogleSignInImplTest.
        assertEquals(MRGSAuthenticationError.CANCELED.code, await(error).getCode());
        assertNull(credentials.get());
    }

    @Test
    public void tokenAndLoginStateFollowTheGrant() throws Exception {
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        // The callback form of isLoggedIn and getAccessToken are awaited, while the no-argument
        // isLoggedIn is read at once.
        MRGSGoogleSignIn.getInstance().isLoggedIn((value, e) -> loggedIn.set(value));
        assertFalse(await(loggedIn));
        MRGSGoogleSignIn.getInstance().getAccessToken((t, e) -> error.set(e));
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, await(error).getCode());
        assertFalse(MRGSGoogleSignIn.getInstance().isLoggedIn());

        String token = grant();
        // Cleared so that await cannot pick up the earlier false.
        loggedIn.set(null);
        MRGSGoogleSignIn.getInstance().isLoggedIn((value, e) -> loggedIn.set(value));
        assertTrue(await(loggedIn));
        AtomicReference<MRGSAccessToken> current = new AtomicReference<>();
        MRGSGoogleSignIn.getInstance().getAccessToken((t, e) -> current.set(t));
        assertEquals(token, await(current).getAccessToken());
        assertTrue(MRGSGoogleSignIn.getInstance().isLoggedIn());
    }

    @Test
    public void logoutClearsTheState() throws Exception {
        grant();
        MRGSGoogleSignIn.getInstance().login(callback);
        await(credentials);
        assertTrue(MRGSGoogleSignIn.getInstance().isLoggedIn());
        MRGSGoogleSignIn.getInstance().logout();
        // On the main thread only the kept token answers isLoggedIn().
        assertFalse(MRGSGoogleSignIn.getInstance().isLoggedIn());
    }

    @Test
    public void avatarIsDownloaded() throws Exception {
        grant();
        MRGSGoogleSignIn.getInstance().login(callback);
        Android.AvatarResult avatar = new Android.AvatarResult();
        MRGSGoogleSignIn.getInstance().getUserAvatar(await(credentials).getUser(), avatar);
        // A width of 4 shows that the /ann.png image, fetched through the tunnel, was decoded.
        assertEquals(4, await(avatar.avatar).getWidth());
    }
}
