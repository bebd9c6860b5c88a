package net.valrivio.sail.request;

import org.json.JSONObject;

/**
 * All the general requests go here.
 */
public class ParamRequest extends JsonRequest<JSONObject> {
    /**
     * Base for requests posted to /request. Subclasses choose the action with a "func" param and
     * override processResponse for side effects.
     */
    @Override
    protected JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    /**
     * Override this method to action after getting response.
     */
    protected JSONObject processResponse(JSONObject resp) {
        return resp;
    }

    /**
     * Final, so every subclass shares the /request path.
     */
    @Override
    protected final String getPath() {
        return "/request";
    }
}
