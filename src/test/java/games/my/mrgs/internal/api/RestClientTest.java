package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, content type and body; /missing answers 404.
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + " " + out.toString(StandardCharsets.UTF_8.name())).getBytes(StandardCharsets.UTF_8);
            }
            int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RestClient client() {
        return new RestClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor())
                .build();
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        HttpResponse get = client().newCall(new HttpRequest.Builder().url(base + "user").get().build()).execute();
        assertTrue(get.isSuccessful());
        assertEquals("GET null ", get.body());

        HttpResponse post = client().newCall(new HttpRequest.Builder().url(base + "check")
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, "{\"a\":1}")).build()).execute();
        assertEquals(200, post.code());
        assertEquals("POST application/json; charset=utf-8 {\"a\":1}", post.body());
    }

    @Test
    public void nonSuccessStatusIsAResponse() throws Exception {
        HttpResponse response = client().newCall(new HttpRequest.Builder().url(base + "missing").get().build()).execute();
        assertFalse(response.isSuccessful());
        assertEquals(404, response.code());
        assertEquals("GET null ", response.body());
    }
}
