// Stand-in for the InMobi SDK's helpers (com.inmobi.commons.internal.SdkUtils).
package com.inmobi.commons.internal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SdkUtils {
    private static Context context;

    /** The context the InMobi SDK was started with; the app never starts it, so null unless a test set one. */
    public static Context getContext() {
        return context;
    }

    /** Test only: starts the SDK with this context (null: not started). */
    public static void setContext(Context c) {
        context = c;
    }

    /** The int under key, which must lie in [min, max]; IllegalArgumentException otherwise. */
    public static int getIntFromMap(Map<String, Object> map, String key, int min, long max) {
        Object value = map == null ? null : map.get(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException("Key " + key + " missing");
        long v = ((Number) value).longValue();
        if (v < min || v > max) throw new IllegalArgumentException("Key " + key + " out of range");
        return (int) v;
    }

    /** second with first's entries laid over it (only where absent unless overwrite). */
    public static Map<String, Object> mergeMaps(Map<String, Object> first, Map<String, Object> second, boolean overwrite) {
        Map<String, Object> merged = second == null ? new HashMap<>() : new HashMap<>(second);
        if (first != null) {
            for (Map.Entry<String, Object> e : first.entrySet()) {
                if (overwrite || !merged.containsKey(e.getKey())) merged.put(e.getKey(), e.getValue());
            }
        }
        return merged;
    }
}
