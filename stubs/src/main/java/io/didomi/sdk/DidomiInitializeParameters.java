/*
 * Stand-in for Didomi's initialize parameters: the API key.
 */
package io.didomi.sdk;

public class DidomiInitializeParameters {

    final String apiKey;

    public DidomiInitializeParameters(String apiKey) {
        this.apiKey = apiKey;
    }
}
