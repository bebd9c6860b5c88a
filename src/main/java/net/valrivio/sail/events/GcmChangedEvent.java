package net.valrivio.sail.events;

/**
 * Posted on the event bus when a new push token was received and stored.
 */
public class GcmChangedEvent {
}
