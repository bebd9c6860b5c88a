/*
 * Calls leave_chatroom with the message as m and retryCount set to 0.
 */
package net.valrivio.sail.onechat.api;

public class LeaveChatroomRequest extends OneChatRequest {

	public LeaveChatroomRequest(String message) {
		putParam("m", message);
		this.retryCount = 0;
	}

	@Override
	protected String getFunc() {
		return "leave_chatroom";
	}
}
