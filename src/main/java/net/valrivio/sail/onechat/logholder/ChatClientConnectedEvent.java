/*
 * Has no fields or methods, so an instance carries nothing beyond its type.
 */
package net.valrivio.sail.onechat.logholder;

public class ChatClientConnectedEvent {
}
