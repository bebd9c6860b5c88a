/*
 * Base for requests that POST to the server and read a JSON object back. Before each send it adds
 * an encrypted SV header holding the app version and current time. When a user exists it also adds
 * an SA header with the stored user's email, id, gender and year. Subclasses turn the parsed
 * object into their result type.
 */
package net.valrivio.sail.request;

import java.io.IOException;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.User;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles json requests and responses.
 */
public abstract class JsonRequest<T> extends BaseRequest<T> {
    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();

        User user = UserPrefs.getInstance().getUser();

        // add headers
        String currentTime = Long.toString(System.currentTimeMillis(), 36);
        String sv = new AesCipher().encrypt(Logger2.version + "," + currentTime);
        putHeader("SV", sv);

        if (user.isExist) {
            String sa = new AesCipher().encrypt(user.email + "," + currentTime + "," + UserPrefs.getInstance().getUserId() + "," + user.is_man + "," + user.year);
            putHeader("SA", sa);
        }
    }

    @Override
    protected com.android.volley.Response<T> parseResponse(com.android.volley.NetworkResponse response) {
        try {
            String jsonString = decodeBody(response);
            // Any exception from decoding, JSON parsing or the subclass parser becomes a
            // VolleyError.
            return com.android.volley.Response.success(parseResponse(new JSONObject(jsonString)), null);
        } catch (Exception e) {
            return com.android.volley.Response.error(new com.android.volley.VolleyError(e));
        }
    }

    @Override
    protected int getMethod() {
        return com.android.volley.Request.Method.POST;
    }

    protected abstract T parseResponse(JSONObject resp);
}
