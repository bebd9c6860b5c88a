/*
 * Plain JSON request whose response passes through processResponse unchanged unless a subclass
 * overrides it.
 */
package net.valrivio.sail.request;

import org.json.JSONObject;

public class PathRequest extends JsonRequest<JSONObject> {
    @Override
    protected JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    protected JSONObject processResponse(JSONObject resp) {
        return resp;
    }

}
