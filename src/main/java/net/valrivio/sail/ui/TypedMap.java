package net.valrivio.sail.ui;

import java.util.HashMap;

/**
 * HashMap with typed getters. Each getter returns the default when the key is absent or holds
 * another type. Numbers are read through Number, since stored prefs come back as Integer or Long.
 */
public class TypedMap<K, V> extends HashMap<K, V> {

    public String getStringOr(K key, String def) {
        Object value = get(key);
        return (value instanceof String) ? (String) value : def;
    }

    public int getInt(K key, int def) {
        Object value = get(key);
        return (value instanceof Number) ? ((Number) value).intValue() : def;
    }

    public long getLong(K key, long def) {
        Object value = get(key);
        return (value instanceof Number) ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(K key, boolean def) {
        Object value = get(key);
        return (value instanceof Boolean) ? (Boolean) value : def;
    }
}
