/*
 * Calls the server's find_room function with no extra parameters.
 */
package net.valrivio.sail.onechat.api;

public class FindRoomRequest extends OneChatRequest {

	public FindRoomRequest() {
	}

	@Override
	protected String getFunc() {
		return "find_room";
	}
}
