/*
 * Sends func "like_meeting" with the flag as "true" or "false".
 */
package net.valrivio.sail.request;

public class LikeMeetingRequest extends ParamRequest {
    public LikeMeetingRequest(boolean like) {
        putParam("func", "like_meeting");
        putParam("like_meeting", like);
    }
}
