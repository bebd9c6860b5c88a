/*
 * Calls get_status with the push token as gcm, taken from the user's fcm field or, when that is
 * empty, from the stored value.
 */
package net.valrivio.sail.onechat.api;

import android.text.TextUtils;

import net.valrivio.sail.config.UserPrefs;

public class GetStatusRequest extends OneChatRequest {

	public GetStatusRequest() {
		// send the push token only when one is known
		String gcm = UserPrefs.getInstance().getUser().fcm;
		if (TextUtils.isEmpty(gcm)) {
			gcm = UserPrefs.getInstance().getFcm();
		}

		if (!TextUtils.isEmpty(gcm)) {
			putParam("gcm", gcm);
		}
	}

	@Override
	protected String getFunc() {
		return "get_status";
	}
}
