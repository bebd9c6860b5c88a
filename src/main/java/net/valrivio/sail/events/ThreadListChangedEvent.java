package net.valrivio.sail.events;

/**
 * Posted on the event bus whenever the stored thread list changed (new, restored, deleted or
 * updated threads), so the thread list reloads.
 */
public class ThreadListChangedEvent {
}
