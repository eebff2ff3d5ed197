/*
 * Describes one request for RestClient, which reads the package-private fields directly. Builder
 * starts as a GET with no body. get and post set the method and body together, so the last one
 * called wins, and build rejects a null or empty URL.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;

/**
 * One HTTP request: a URL, a method and, for POST, a body.
 */
public final class HttpRequest {

    @NonNull
    final String url;
    @NonNull
    final String method;
    /**
     * Null for GET. RestClient writes a body and sets Content-Type only when this is non-null.
     */
    @Nullable
    final Body body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
    }

    /**
     * Pairs the text to send with the media type that RestClient puts in the Content-Type header.
     */
    public static final class Body {

        @NonNull
        final MediaType mediaType;
        @NonNull
        final String content;

        private Body(@NonNull MediaType mediaType, @NonNull String content) {
            this.mediaType = mediaType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType mediaType, @NonNull String content) {
            return new Body(mediaType, content);
        }
    }

    public static final class Builder {

        private String url;
        private String method = "GET";
        private Body body;

        @NonNull
        public Builder url(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder get() {
            this.method = "GET";
            // Clearing the body keeps a GET from sending an earlier post body, because RestClient
            // writes any non-null body.
            this.body = null;
            return this;
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // The URL is checked here rather than in url(), so a builder may be filled in any
            // order.
            Preconditions.checkStringNotEmpty(url, "url cannot be null or empty");
            return new HttpRequest(this);
        }
    }
}
