// Stand-in for the org.jsonx JSON library, delegating to android's org.json.
package org.jsonx;

import java.util.Iterator;

/**
 * Holds an org.json object. Nested objects and arrays are wrapped on read and unwrapped on put, so
 * a wrapper read from here writes through to this object.
 */
public class JSONObject
{
    final org.json.JSONObject o;

    public JSONObject()
    {
        o = new org.json.JSONObject();
    }

    public JSONObject(String _json)
    {
        try {
            o = new org.json.JSONObject(_json);
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    /**
     * A distinct copy, nested values included, made by parsing the other's text.
     */
    public JSONObject(JSONObject _other)
    {
        this(_other.o.toString());
    }

    JSONObject(org.json.JSONObject _o)
    {
        o = _o;
    }

    static Object unwrap(Object _value)
    {
        if (_value instanceof JSONObject) return ((JSONObject) _value).o;
        if (_value instanceof JSONArray) return ((JSONArray) _value).a;
        return _value;
    }

    public double getDouble(String _key)
    {
        try {
            return o.getDouble(_key);
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    public JSONArray getJSONArray(String _key)
    {
        try {
            return new JSONArray(o.getJSONArray(_key));
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    public JSONObject getJSONObject(String _key)
    {
        try {
            return new JSONObject(o.getJSONObject(_key));
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    public String getString(String _key)
    {
        try {
            return o.getString(_key);
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    public boolean has(String _key)
    {
        return o.has(_key);
    }

    /** The keys. */
    public Iterator<String> iterator()
    {
        return o.keys();
    }

    public Iterator<String> keys()
    {
        return o.keys();
    }

    /** A null value removes the key. */
    public JSONObject put(String _key, Object _value)
    {
        try {
            o.put(_key, unwrap(_value));
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
        return this;
    }

    public JSONObject put(String _key, boolean _value)
    {
        try {
            o.put(_key, _value);
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
        return this;
    }

    @Override
    public String toString()
    {
        return o.toString();
    }
}
