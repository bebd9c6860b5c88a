/*
 * Maps plain objects to and from org.json objects by reflection over their public, non-static,
 * non-transient fields. parseJsonObject and toJson both get their field list from FieldCache,
 * which scans each class once and keeps the result in a shared concurrent map. parseJsonArray
 * applies parseJsonObject to each array element. Errors on a single field are dropped, so a bad
 * field keeps its prior value and does not fail the whole object.
 */
package net.valrivio.sail.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

  public static JSONObject buildJson(Object... items) {
    final JSONObject json = new JSONObject();
    if (items == null || items.length == 0) {
      return json;
    }
    final int len = items.length;
    // Items are read as key/value pairs. A trailing key with no value throws out of bounds inside
    // the try and is skipped, and so is a non-String key.
    for (int i = 0; i < len; i += 2) {
      try {
        json.put((String) items[i], items[i + 1]);
      } catch (Exception e) {
      }
    }
    return json;
  }

  public static <T> ArrayList<T> parseJsonArray(Class<T> cls, JSONArray arr) {
    final ArrayList<T> list = new ArrayList<T>();
    if (arr == null || arr.length() == 0) {
      return list;
    }
    final int len = arr.length();
    for (int i = 0; i < len; ++i) {
      // A non-object element makes optJSONObject return null, and parseJsonObject then returns
      // null, so the list keeps one entry per array element.
      final T item = parseJsonObject(cls, arr.optJSONObject(i));
      list.add(item);
    }
    return list;
  }

  public static <T> T parseJsonObject(Class<T> cls, JSONObject json) {
    if (cls == null || json == null) {
      return null;
    }
    T inst = null;
    try {
      // The class needs an accessible no-argument constructor; otherwise the method returns null.
      inst = cls.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    final ArrayList<Field> pubFields = FieldCache.getPublicFields(cls);
    for (final Field f : pubFields) {
      try {
        final Class<?> t = f.getType();
        final String name = f.getName();
        // A key that is absent leaves the field with whatever value the constructor set.
        if (!json.has(name)) {
          continue;
        }
        if (t == int.class) {
          f.setInt(inst, json.optInt(name));
        } else if (t == long.class) {
          f.setLong(inst, json.optLong(name));
        } else if (t == boolean.class) {
          f.setBoolean(inst, json.optBoolean(name));
        } else if (t == short.class) {
          // The narrowing cast truncates: a JSON value of 70000 stored in a short field becomes
          // 4464.
          f.setShort(inst, (short) json.optInt(name));
        } else if (t == double.class) {
          f.setDouble(inst, json.optDouble(name));
        } else if (t == float.class) {
          f.setFloat(inst, (float) json.optDouble(name));
        } else if (t == String.class) {
          f.set(inst, json.optString(name, null));
        } else {
          // Fields of any other type receive the raw JSON value, so a mismatched type throws from
          // set and that field is skipped.
          f.set(inst, json.opt(name));
        }
      } catch (Exception e) {
      }
    }
    return inst;
  }

  public static JSONObject toJson(Object inst) {
    final Class<?> cls = inst.getClass();
    final ArrayList<Field> pubFields = FieldCache.getPublicFields(cls);
    final JSONObject json = new JSONObject();
    for (final Field f : pubFields) {
      try {
        final Class<?> t = f.getType();
        final String name = f.getName();
        if (t == int.class) {
          json.put(name, f.getInt(inst));
        } else if (t == long.class) {
          json.put(name, f.getLong(inst));
        } else if (t == boolean.class) {
          json.put(name, f.getBoolean(inst));
        } else if (t == short.class) {
          json.put(name, f.getShort(inst));
        } else if (t == double.class) {
          json.put(name, f.getDouble(inst));
        } else if (t == float.class) {
          json.put(name, f.getFloat(inst));
        } else {
          // Object-typed fields are put as they are; a null value makes put remove the key, so
          // null fields are left out of the output.
          json.put(name, f.get(inst));
        }
      } catch (Exception e) {
      }
    }
    return json;
  }

  public static class FieldCache {

    private static ConcurrentHashMap<Class<?>, ArrayList<Field>> items = new ConcurrentHashMap<Class<?>, ArrayList<Field>>();

    public static ArrayList<Field> getPublicFields(Class<?> clazz) {
      // The get and the later put are not one atomic step, so two threads may both scan the same
      // class; both build equal lists, and the later put wins.
      ArrayList<Field> list = items.get(clazz);
      if (list == null) {
        // getFields returns only public fields, including inherited ones; the modifier test then
        // drops the static and transient ones.
        final Field[] fields = clazz.getFields();
        list = new ArrayList<Field>();
        for (final Field f : fields) {
          final int m = f.getModifiers();
          if (Modifier.isPublic(m) && !Modifier.isTransient(m) && !Modifier.isStatic(m)) {
            list.add(f);
          }
        }
        items.put(clazz, list);
      }
      return list;
    }
  }

}
