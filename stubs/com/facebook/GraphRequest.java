// Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest): the "me" request answers,
// on the main thread, with the requested fields of the profile supplied to FacebookSdk.setSignInProfile.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = FacebookSdk.getSignInProfile();
        final boolean ok = me != null && accessToken != null && !accessToken.isExpired()
                && me.optString("id").equals(accessToken.getUserId());
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(ok ? requested(me) : null,
                new GraphResponse(ok ? null : new FacebookRequestError("Invalid OAuth access token."))));
    }

    /** Graph answers with the requested fields only (all of them when the request names none). */
    private JSONObject requested(JSONObject me) {
        String fields = parameters.getString("fields");
        if (fields == null) return me;
        JSONObject out = new JSONObject();
        try {
            for (String field : fields.split(",")) out.putOpt(field, me.opt(field));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
