/*
 * Stand-in for Didomi's consent-changed event.
 */
package io.didomi.sdk.events;

public class ConsentChangedEvent {
}
