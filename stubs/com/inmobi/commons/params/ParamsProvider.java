// Stand-in for the InMobi SDK's request parameters (com.inmobi.commons.params.ParamsProvider): the
// settings' values as strings.
package com.inmobi.commons.params;

import java.util.HashMap;
import java.util.Map;

public class ParamsProvider {
    private static final ParamsProvider instance = new ParamsProvider();

    public static ParamsProvider getInstance() {
        return instance;
    }

    public Map<String, String> getParams(Map<String, Object> settings) {
        Map<String, String> params = new HashMap<>();
        if (settings != null) {
            for (Map.Entry<String, Object> e : settings.entrySet()) params.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return params;
    }
}
