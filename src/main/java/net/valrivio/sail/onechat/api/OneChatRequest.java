/*
 * Base of every chat API call. Each request is a POST to host() plus "/onechat", and subclasses
 * pick the server function through getFunc and add parameters in their constructors.
 * onBeforeExecute copies the shared headers and adds func before sending; subclasses that override
 * it call super first. parseResponse decodes the body as JSON, saves oc_id in UserPrefs when
 * present, and turns any failure into a VolleyError.
 */
package net.valrivio.sail.onechat.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.ApiServers;
import net.valrivio.sail.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OneChatRequest extends BaseRequest<JSONObject> {

	@Override
	protected void onBeforeExecute() throws IOException, JSONException {
		super.onBeforeExecute();
		// Uses the same map as the live channel, so both carry identical identity headers.
		for (Map.Entry<String, String> header : headers().entrySet()) {
			putHeader(header.getKey(), header.getValue());
		}

		putParam("func", getFunc());
		if (Logger2.DEBUG) {
			Logger2.log("");
		}
	}

	/**
	 * The headers of every chat call ("OC", plus "sailid"/"sailim" for a registered user), which
	 * ChatClient's live channel sends too.
	 */
	public static Map<String, String> headers() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OC", UserPrefs.getInstance().getEncUuidForOc());
		long user_id = UserPrefs.getInstance().getUserId();
		// Only a user id above zero adds the user headers; otherwise just OC is sent.
		if (user_id > 0) {
			headers.put("sailid", "" + user_id);
			headers.put("sailim", UserPrefs.getInstance().getUser().is_man ? "1" : "0");
		}
		return headers;
	}

	@Override
	protected Response<JSONObject> parseResponse(NetworkResponse response) {
		try {
			String jsonStr = decodeBody(response);
			JSONObject json = new JSONObject(jsonStr);
			// Any response may carry oc_id, so it is saved here before the caller's listener runs.
			if (json.has("oc_id"))
				UserPrefs.getInstance().setOcId(json.optInt("oc_id"));
			return Response.success(json, null);
		} catch (Exception e) {
			// Bad or non-JSON bodies reach the error listener instead of throwing.
			return Response.error(new VolleyError(e));
		}
	}

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}

	@Override
	protected String getBaseUrl() {
		return host();
	}

	/**
	 * The chat server, which ChatClient's live channel uses too.
	 */
	public static String host() {
		return ApiServers.server("https://onechat.example");
	}

	@Override
	protected final String getPath() {
		return "/onechat";
	}

	protected abstract String getFunc();
}
