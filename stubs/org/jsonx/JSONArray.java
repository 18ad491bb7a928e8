// Stand-in for the org.jsonx JSON library, delegating to android's org.json.
package org.jsonx;

/**
 * Holds an org.json array. Nested objects are wrapped on read and unwrapped on put.
 */
public class JSONArray
{
    final org.json.JSONArray a;

    public JSONArray()
    {
        a = new org.json.JSONArray();
    }

    public JSONArray(String _json)
    {
        try {
            a = new org.json.JSONArray(_json);
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    JSONArray(org.json.JSONArray _a)
    {
        a = _a;
    }

    public JSONObject getJSONObject(int _index)
    {
        try {
            return new JSONObject(a.getJSONObject(_index));
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    public String getString(int _index)
    {
        try {
            return a.getString(_index);
        } catch (org.json.JSONException x) {
            throw new JSONException(x);
        }
    }

    public int length()
    {
        return a.length();
    }

    public JSONArray put(Object _value)
    {
        a.put(JSONObject.unwrap(_value));
        return this;
    }

    @Override
    public String toString()
    {
        return a.toString();
    }
}
