/*
 * Claims a reward through func "vvid_reward", passing the type as "type".
 */
package net.valrivio.sail.request;

public class VvidRewardRequest extends ParamRequest {
    public VvidRewardRequest(int vvid_type) {
        putParam("func", "vvid_reward");
        putParam("type", vvid_type);
    }
}
