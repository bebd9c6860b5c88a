/*
 * Asks /request to run user_info for a user id within a given thread.
 */
package net.valrivio.sail.request;

/**
 * Requesting user info.
 */
public class UserInfoRequest extends ParamRequest {
    public UserInfoRequest(long userId, long threadId) {
        putParam("func", "user_info");
        putParam("user_id", userId);
        putParam("thread_id", threadId);
    }
}
