/*
 * Fetches a page of chat logs, sending log_id as the last_id parameter.
 */
package net.valrivio.sail.onechat.api;

public class GetChatLogRequest extends OneChatRequest {

	public GetChatLogRequest(int log_id) {
		putParam("last_id", log_id);
	}

	@Override
	protected String getFunc() {
		return "get_chat_log";
	}
}
