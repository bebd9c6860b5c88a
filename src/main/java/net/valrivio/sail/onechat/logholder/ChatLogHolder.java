/*
 * Wraps a single chat log in a final field that is set once at construction.
 */
package net.valrivio.sail.onechat.logholder;

import net.valrivio.sail.onechat.model.ChatLog;

public class ChatLogHolder {

    public final ChatLog chatLog;

    public ChatLogHolder(ChatLog chatLog) {
        this.chatLog = chatLog;
    }
}
