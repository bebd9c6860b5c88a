/*
 * Stores a word list as a JSON object {"words": [...]} under one key, with a synced flag that
 * setWords resets to false and callers set through setSynced. Both reading and writing pass the
 * list through filterWords, and the filtered list is cached in memory so later getWords calls skip
 * parsing.
 */
package net.valrivio.sail.config;

import java.util.ArrayList;

import net.valrivio.sail.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpamWordPrefs extends BasePrefs {
    /**
     * Drops null and empty entries and keeps only the shortest of words that contain one another.
     * For ["spam", "spammer", "pam"]: "spam" is kept, "spammer" contains it and is skipped, then
     * "pam" replaces "spam", giving ["pam"]. Only the first matching kept word is checked, so a
     * new word replaces at most one.
     */
    private static ArrayList<String> filterWords(ArrayList<String> prev) {
        ArrayList<String> filtered = new ArrayList<>();
        for (String next : prev) {
            if (next == null || next.length() == 0) {
                continue;
            }
            String replace = null;
            boolean remove = true;
            for (String e : filtered) {
                if (next.contains(e)) {
                    remove = false;
                    break;
                } else if (e.contains(next)) {
                    replace = e;
                    break;
                }
            }

            if (replace != null) {
                filtered.remove(replace);
            }
            if (remove) {
                filtered.add(next);
            }
        }
        return filtered;
    }

    private ArrayList<String> cachedWords = null;

    protected SpamWordPrefs() {
        super("net.valrivio.sail.spam");
    }

    public static SpamWordPrefs getInstance() {
        return BasePrefs.getOrCreate(SpamWordPrefs.class);
    }

    public ArrayList<String> getWords() {
        ArrayList<String> words = this.cachedWords;
        // The cached list itself is returned, so a caller changing it changes what later calls
        // see.
        if (words != null) return words;

        String json = this.getString("words", null);
        words = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray arr = new JSONObject(json).optJSONArray("words");
                if (arr != null && arr.length() > 0) {
                    for (int i = 0, l = arr.length(); i < l; i++) {
                        words.add(arr.optString(i));
                    }
                }
            } catch (Exception e) {
            }
        }

        words = filterWords(words);
        this.cachedWords = words;
        return words;
    }

    /**
     * The list must not be null, as filterWords iterates it; the filtered list is both stored and
     * cached.
     */
    public void setWords(ArrayList<String> words) {
        words = filterWords(words);
        JSONObject json = new JSONObject();
        try {
            json.put("words", new JSONArray(words));
        } catch (Exception e) {
        }
        Logger2.log(json.toString());
        this.putString("words", json.toString());
        this.putBoolean("synced", false);
        cachedWords = words;
    }

    public String getWordsJson() {
        return this.getString("words", null);
    }

    public boolean isSynced() {
        return this.getBoolean("synced", false);
    }

    public void setSynced(boolean value) {
        this.putBoolean("synced", value);
    }
}
