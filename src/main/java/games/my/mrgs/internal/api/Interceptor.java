package games.my.mrgs.internal.api;

/**
 * Sees every call of a RestClient once its response arrived.
 */
public interface Interceptor {

    void intercept(HttpRequest request, HttpResponse response);
}
