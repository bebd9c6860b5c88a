/*
 * Sends text to an existing thread through func "send_message", with use_perl set to "true".
 */
package net.valrivio.sail.request;

public class SendMessageRequest extends ParamRequest {

    public SendMessageRequest(String message, long thread_id) {
        putParam("func", "send_message");
        putParam("m", message);
        putParam("thread_id", thread_id);
        putParam("use_perl", "true");
    }
}
