/*
 * Sends a one-time reward request when its broadcast arrives and records success in user
 * preferences. The stored flag makes later broadcasts return early once the server answered ok or
 * already done.
 */
package net.valrivio.sail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;

import net.valrivio.sail.request.VvidRewardRequest;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;

import org.json.JSONObject;

public class VvidMatchedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.log("VvidMatchedReceiver.onReceive() => thread ? " + Thread.currentThread());
		
		//이미 처리한 경우 중복 요청 방지
		if (UserPrefs.getInstance().isVrMatched()) {
			return;
		}
		
		// Every broadcast before a successful answer sends a new request.
		new VvidRewardRequest(1).execute(new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				JSONObject result = (JSONObject) response;
				handleResult(result);
			}
			
			public void handleResult(JSONObject result) {
				final String OK = "ok";
				final String ALREADY_DONE ="already done";
				
				String resultText = result.optString("result");
				
				// Any other result, or a missing one (optString gives an empty string), leaves the
				// flag unset, so the next broadcast tries again.
				if (OK.equals(resultText) || ALREADY_DONE.equals(resultText)) {
					//처리 완료로 기록
					UserPrefs.getInstance().markVrMatched();
				}
			}
		}, null);
	}
}
