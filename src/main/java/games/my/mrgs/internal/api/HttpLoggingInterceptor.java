/*
 * Logs each finished call as one debug line: method, URL, status code and message, plus the body
 * when there is one.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

public final class HttpLoggingInterceptor implements Interceptor {

    @Override
    public void intercept(HttpRequest request, HttpResponse response) {
        MRGSLog.d(request.method + " " + request.url + " -> " + response.code() + " " + response.message()
                + (response.body() != null ? ": " + response.body() : ""));
    }
}
