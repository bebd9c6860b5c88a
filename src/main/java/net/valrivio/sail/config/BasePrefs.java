/*
 * Base for named preference stores that keeps an in-memory TypedMap copy of a SharedPreferences
 * file and writes through to it. The constructor loads every stored entry into the map once;
 * getters read only the map. Each put, remove and clear updates the map first and then queues the
 * change with apply(), so reads see new values at once while the disk write runs asynchronously.
 * getOrCreate keeps one instance per subclass, building it by reflection so subclasses can keep
 * their constructors protected.
 */
package net.valrivio.sail.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.ui.TypedMap;

public class BasePrefs {
    static private final HashMap<Class<?>, BasePrefs> instances = new HashMap<>();

    /**
     * Synchronized on the map, so concurrent first calls build one instance. If the no-argument
     * constructor is missing or throws, the error is logged and null is returned without caching,
     * so the next call tries again.
     */
    protected static <T extends BasePrefs> T getOrCreate(Class<T> clz) {
        synchronized (instances) {
            BasePrefs prefs = instances.get(clz);
            if (prefs != null) {
                return (T) prefs;
            }
            try {
                Constructor<T> cons = clz.getDeclaredConstructor();
                cons.setAccessible(true);
                prefs = cons.newInstance();
            } catch (Exception e) {
                Logger2.logError(e);
                return (T) prefs;
            }
            try {
                instances.put(clz, prefs);
            } catch (Exception e) {
                Logger2.logError(e);
            }
            return (T) prefs;
        }
    }

    protected Context context;
    private String name;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Holds every entry as loaded plus all later changes; the SharedPreferences object is not read
     * again after construction.
     */
    private TypedMap<String, Object> values;

    /**
     * GlobalApplication.appContext must be set before the first instance is built. Two subclasses
     * given the same name would share one file but keep separate maps.
     */
    protected BasePrefs(String name) {
        this.name = name;
        this.values = new TypedMap<>();
        this.context = GlobalApplication.appContext;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        Map<String, ?> keyset = prefs.getAll();
        values.putAll(keyset);
    }

    protected String getString(String key, String defValue) {
        return values.getStringOr(key, defValue);
    }

    protected void remove(String key) {
        values.remove(key);
        editor.remove(key);
        editor.apply();
    }

    /**
     * Each setter writes the map, then the single editor created in the constructor, then applies;
     * the same pattern holds for the typed setters below.
     */
    protected void putString(String key, String value) {
        values.put(key, value);
        editor.putString(key, value);
        editor.apply();
    }

    protected int getInt(String key, int defValue) {
        return values.getInt(key, defValue);
    }

    protected void putInt(String key, int value) {
        values.put(key, value);
        editor.putInt(key, value);
        editor.apply();
    }

    protected long getLong(String key, long defValue) {
        return values.getLong(key, defValue);
    }

    protected void putLong(String key, long value) {
        values.put(key, value);
        editor.putLong(key, value);
        editor.apply();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return values.getBoolean(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        values.put(key, value);
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void clear() {
        values.clear();
        editor.clear();
        editor.apply();
    }

    /**
     * Only re-applies the shared editor; every setter already calls apply() itself.
     */
    public void flush() {
        editor.apply();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name).append('/');
        // Iterates a shallow copy so the loop does not walk the live map.
        HashMap clone = (HashMap) values.clone();
        Set<String> keys = clone.keySet();
        for (String key : keys) {
            b.append(key).append(":").append(clone.get(key)).append(", ");
        }
        return b.toString();
    }
}
