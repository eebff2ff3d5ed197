/*
 * The result of a RestClient call: status code, reason phrase and body text. The body is null when
 * the connection gave no stream to read.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.Nullable;

public final class HttpResponse {

    private final int code;
    private final String message;
    @Nullable
    private final String body;

    HttpResponse(int code, String message, @Nullable String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        // Only 2xx counts as success; 304, for example, returns false.
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Nullable
    public String body() {
        return body;
    }
}
