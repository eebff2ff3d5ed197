/*
 * Sends HttpRequest objects over HttpURLConnection and blocks the calling thread. A Builder fixes
 * the timeouts and interceptors once. newCall wraps a request in a Call. execute opens the
 * connection, writes any body, reads the status and whichever stream holds the body, runs the
 * interceptors on the response and then disconnects. Each Call is an inner instance, so it uses
 * the timeouts and interceptors of the client that made it.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A small blocking HTTP client over HttpURLConnection.
 */
public final class RestClient {

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final List<Interceptor> interceptors;

    private RestClient(Builder builder) {
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
        // The list is copied, so interceptors added to the builder after build don't reach this
        // client.
        this.interceptors = new ArrayList<>(builder.interceptors);
    }

    @NonNull
    public Call newCall(@NonNull HttpRequest request) {
        return new Call(request);
    }

    public final class Call {

        private final HttpRequest request;

        private Call(HttpRequest request) {
            this.request = request;
        }

        /**
         * Sends the request on the calling thread. Any status gives a response; only a failed
         * connection throws.
         */
        @NonNull
        public HttpResponse execute() throws IOException {
            // A malformed URL throws here, before the try block, when no connection exists yet.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestMethod(request.method);
                if (request.body != null) {
                    // The text is encoded once to get the exact byte count for fixed-length
                    // streaming. "é" is one char but two UTF-8 bytes.
                    byte[] content = request.body.content.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.body.mediaType.toString());
                    // Fixed-length mode sends a Content-Length header and streams the bytes
                    // instead of buffering them in the connection.
                    connection.setFixedLengthStreamingMode(content.length);
                    // try-with-resources closes the output stream before the response code is
                    // requested.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(content);
                    }
                }
                int code = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // these bodies come from getErrorStream, which may be null.
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                HttpResponse response = new HttpResponse(code, connection.getResponseMessage(), read(stream));
                // Interceptors run in the order they were added, on the calling thread, before
                // execute returns. An exception from one leaves execute with that exception.
                for (Interceptor interceptor : interceptors) {
                    interceptor.intercept(request, response);
                }
                return response;
            } finally {
                // Runs whether the call returned or threw.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        // A missing stream gives a null body rather than an empty string.
        if (stream == null) {
            return null;
        }
        // The stream is closed once it is fully read.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declared.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class Builder {

        /**
         * Both timeouts default to 15000 ms when not set.
         */
        private int connectTimeoutMs = 15000;
        private int readTimeoutMs = 15000;
        private final List<Interceptor> interceptors = new ArrayList<>();

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // Converted to milliseconds and cast to int, the type HttpURLConnection takes; 30
            // SECONDS gives 30000.
            this.connectTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            this.readTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder addInterceptor(@NonNull Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }
    }
}
