package games.my.mrgs.didomi.internal;

import static games.my.mrgs.test.Android.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.sun.net.httpserver.HttpServer;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.CoreDispatcher;

import io.didomi.sdk.Didomi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MRGSDidomiModuleTest {

    private static final String SETTINGS = "{\"Didomi\":{\"apiKey\":\"key-1\",\"enableFirebaseConsent\":true}}";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AtomicReference<games.my.mrgs.internal.ConsentStatus> status = new AtomicReference<>();
    private final AtomicReference<String> request = new AtomicReference<>();
    private HttpServer server;
    private int serverCode = 200;

    @Before
    public void setUp() throws Exception {
        Didomi.reset();
        FirebaseAnalytics.reset();
        CoreDispatcher.addConsentStatusListener(status::set);
        // The MRGS server's checkDidomi: records the request, answers showDidomi 1.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pub/checkDidomi.php", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            request.set(exchange.getRequestURI() + " " + body.toString(StandardCharsets.UTF_8.name()));
            byte[] answer = "{\"response\":{\"showDidomi\":1}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(serverCode, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String storedCompliance) throws Exception {
        if (storedCompliance != null) {
            app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().putString("latest_compliance", storedCompliance).commit();
        }
        MRGServiceParams params = new MRGServiceParams();
        params.setHost("http://127.0.0.1:" + server.getAddress().getPort());
        MRGService.service(app, params, Collections.emptyList(), new JSONObject(SETTINGS));
    }

    private FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(app);
    }

    @Test
    public void storedComplianceSkipsDidomi() throws Exception {
        start("{\"showDidomi\":0}");
        assertEquals(games.my.mrgs.internal.ConsentStatus.NOT_TCF_COUNTRY, await(status));
        assertEquals(ConsentStatus.GRANTED, firebase().getConsent().get(ConsentType.AD_STORAGE));
        assertEquals(null, request.get());
    }

    @Test
    public void userConsentReachesFirebaseAndIsSaved() throws Exception {
        app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().putString("gdprHash", "h-42").commit();
        Didomi.publishNotice("key-1", true);
        AtomicReference<Boolean> noticeShown = new AtomicReference<>();
        Didomi.getInstance().onReady(() -> noticeShown.set(true));
        start(null);
        await(noticeShown);
        Didomi.getInstance().setUserConsent(Set.of("google", "c:googleana-4TXnJigR", "other"));
        assertEquals(games.my.mrgs.internal.ConsentStatus.FINISHED, await(status));
        assertTrue(request.get().startsWith("/pub/checkDidomi.php?gdprHash=h-42 "));
        assertEquals("key-1", new JSONObject(request.get().split(" ", 2)[1]).getString("didomiAppKey"));
        assertEquals(ConsentStatus.GRANTED, firebase().getConsent().get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.GRANTED, firebase().getConsent().get(ConsentType.AD_STORAGE));
        assertEquals(Set.of("google", "c:googleana-4TXnJigR"), MRGS.getUserDefaultsStrings("didomi.enabled_vendors", null));
    }

    @Test
    public void serverFailureStillInitializesDidomi() throws Exception {
        serverCode = 500;
        Didomi.publishNotice("key-1", false);
        start(null);
        assertEquals(games.my.mrgs.internal.ConsentStatus.FINISHED, await(status));
    }

    @Test
    public void timeoutFallsBackToSavedVendors() throws Exception {
        start("{\"showDidomi\":1}");
        MRGS.setUserDefaultsStrings("didomi.enabled_vendors", Set.of("google"));
        firebase().setAnalyticsCollectionEnabled(false);
        // No notice is published for key-1, so Didomi fails to initialize.
        assertEquals(games.my.mrgs.internal.ConsentStatus.TIMEOUT, await(status));
        assertTrue(firebase().isAnalyticsCollectionEnabled());
        assertEquals(ConsentStatus.DENIED, firebase().getConsent().get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.GRANTED, firebase().getConsent().get(ConsentType.AD_STORAGE));
    }
}
