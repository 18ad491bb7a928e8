package com.syvito.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item backed by the JSON object d. The getters give the default when the object is null, the
 * key is missing or its value does not convert; numbers and strings convert both ways.
 */
public class ItemJSON implements AbstractItem {
    protected JSONObject d;

    public ItemJSON() {
        d = new JSONObject();
    }

    public ItemJSON(JSONObject _d) {
        d = _d;
    }

    public JSONObject getD() {
        return d;
    }

    public void setD(JSONObject _d) {
        d = _d;
    }

    public String getString(String _key, String _otherwise) {
        return getString(d, _key, _otherwise);
    }

    public int getInt(String _key, int _otherwise) {
        return getInt(d, _key, _otherwise);
    }

    public boolean getBoolean(String _key, boolean _otherwise) {
        return getBoolean(d, _key, _otherwise);
    }

    public JSONArray getJSONArray(String _key) {
        return getJSONArray(d, _key);
    }

    /** A null value removes the key. */
    public void setString(String _key, String _value) {
        try {
            d.put(_key, _value);
        } catch (JSONException x) {
        }
    }

    public void setInt(String _key, int _value) {
        try {
            d.put(_key, _value);
        } catch (JSONException x) {
        }
    }

    // AbstractItem: "title", "summary", "content" and "guid" are "" when missing

    public String getTitle() {
        return getString("title", "");
    }

    public String getSummary() {
        return getString("summary", "");
    }

    public String getContent() {
        return getString("content", "");
    }

    public String getGUID() {
        return getString("guid", "");
    }

    public String getDistance() {
        return null;
    }

    public LL getLL() {
        return null;
    }

    public Object getIconBitmap() {
        return null;
    }

    // static getters

    public static String getString(JSONObject _d, String _key, String _otherwise) {
        if (_d != null && _d.has(_key)) {
            try {
                return _d.getString(_key);
            } catch (JSONException x) {
            }
        }
        return _otherwise;
    }

    public static String getString(JSONArray _a, int _index, String _otherwise) {
        if (_a != null) {
            try {
                return _a.getString(_index);
            } catch (JSONException x) {
            }
        }
        return _otherwise;
    }

    public static int getInt(JSONObject _d, String _key, int _otherwise) {
        return (int) getDouble(_d, _key, _otherwise);
    }

    /**
     * "true" and "false" in any case, or a number, where anything but 0 is true (so a count such as
     * "nphotos" reads as whether there are any).
     */
    public static boolean getBoolean(JSONObject _d, String _key, boolean _otherwise) {
        String s = getString(_d, _key, null);
        if (s == null)
            return _otherwise;
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
            return s.equalsIgnoreCase("true");
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException x) {
            return _otherwise;
        }
    }

    public static double getDouble(JSONObject _d, String _key, double _otherwise) {
        if (_d != null && _d.has(_key)) {
            try {
                return _d.getDouble(_key);
            } catch (JSONException x) {
            }
        }
        return _otherwise;
    }

    public static JSONArray getJSONArray(JSONObject _d, String _key) {
        if (_d != null && _d.has(_key)) {
            try {
                return _d.getJSONArray(_key);
            } catch (JSONException x) {
            }
        }
        return null;
    }

    public static JSONObject getJSONObject(JSONObject _d, String _key) {
        if (_d != null && _d.has(_key)) {
            try {
                return _d.getJSONObject(_key);
            } catch (JSONException x) {
            }
        }
        return null;
    }

    /**
     * Rewrites _d in place to the language _lang: each "key_<lang>" value replaces "key". For
     * example, with "en", {"title": "Dining", "title_en": "Eat"} gets the title "Eat".
     */
    public static void localizeJSONObject(JSONObject _d, String _lang) {
        if (_d == null)
            return;
        String suffix = "_" + _lang;
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> ki = _d.keys(); ki.hasNext();)
            keys.add(ki.next());
        try {
            for (String key : keys) {
                if (key.endsWith(suffix) && key.length() > suffix.length())
                    _d.put(key.substring(0, key.length() - suffix.length()), _d.getString(key));
            }
        } catch (JSONException x) {
        }
    }
}
