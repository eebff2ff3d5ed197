/*
 * Stand-in for Didomi's event listener.
 */
package io.didomi.sdk.events;

public class EventListener {

    public void ready(ReadyEvent event) {
    }

    public void consentChanged(ConsentChangedEvent event) {
    }
}
