/*
 * Looks up an account by email through func "find_account". On "ok" it stores the returned _id as
 * the user id and starts a log upload.
 */
package net.valrivio.sail.request;

import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.FileUploader;

import org.json.JSONObject;

public class FindAccountRequest extends ParamRequest {

    public FindAccountRequest(String email) {
        putParam("func", "find_account");
        putParam("email", email);

        String deviceId = ApiRequest.deviceId();
        // Without a device id, udid is left out.
        if(deviceId != null) {
            putParam("udid", deviceId);
        }

    }

    @Override
    protected JSONObject processResponse(JSONObject result) {
        String res = result.optString("result");

        if("ok".equals(res)) {
            UserPrefs.getInstance().setUserId(result.optLong("_id"));
            FileUploader.uploadLog();
        }

        return result;
    }
}
