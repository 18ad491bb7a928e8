// Stand-in for the org.jsonx JSON library, delegating to android's org.json.
package org.jsonx;

/**
 * Unchecked, so callers need no throws clauses. Wraps the org.json exception it stands for.
 */
public class JSONException extends RuntimeException
{
    public JSONException(org.json.JSONException _cause)
    {
        super(_cause.getMessage(), _cause);
    }
}
