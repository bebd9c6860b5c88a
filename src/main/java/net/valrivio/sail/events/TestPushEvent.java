package net.valrivio.sail.events;

/**
 * Posted on the event bus when the server's test push ("f" = "test") arrives.
 */
public class TestPushEvent {
}
