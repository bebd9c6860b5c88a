/*
 * Asks the /request endpoint to run invite_check for the given user id.
 */
package net.valrivio.sail.request;

public class InviteRequest extends ParamRequest {
    public InviteRequest(int id) {
        putParam("func", "invite_check");
        putParam("invite_user_id", id);
    }
}
