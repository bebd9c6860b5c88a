package net.valrivio.sail.events;

/**
 * Posted on the event bus when a one-chat message push ("f" = "oc_chat") arrives.
 */
public class OneChatPushEvent {
}
