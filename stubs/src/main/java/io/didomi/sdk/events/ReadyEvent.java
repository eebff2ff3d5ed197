/*
 * Stand-in for Didomi's ready event.
 */
package io.didomi.sdk.events;

public class ReadyEvent {
}
