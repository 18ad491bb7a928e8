package com.syvito.helper;

import java.util.Collection;

/**
 * Null-tolerant string helpers.
 */
public class StringHelper
{
    /** Null and "" are empty. */
    public static boolean isEmpty(String _s)
    {
        return _s == null || _s.length() == 0;
    }

    public static boolean isNotEmpty(String _s)
    {
        return !isEmpty(_s);
    }

    /** Equality where two nulls are the same and null differs from any string. */
    public static boolean isSame(String _a, String _b)
    {
        return _a == null ? _b == null : _a.equals(_b);
    }

    /** Lexicographic order; null sorts before any string. */
    public static int compareTo(String _a, String _b)
    {
        if (_a == null || _b == null) return (_a == null ? 0 : 1) - (_b == null ? 0 : 1);
        return _a.compareTo(_b);
    }

    /** As compareTo, ignoring case. */
    public static int compareToIgnoreCase(String _a, String _b)
    {
        if (_a == null || _b == null) return compareTo(_a, _b);
        return _a.compareToIgnoreCase(_b);
    }

    /** Null becomes "". */
    public static String unnulled(String _s)
    {
        return _s == null ? "" : _s;
    }

    /** _s, or _otherwise (which may itself be null) when _s is null or "". */
    public static String unnulled(String _s, String _otherwise)
    {
        return isEmpty(_s) ? _otherwise : _s;
    }

    /** The first non-null candidate, else "". */
    public static String unnulled(String[] _candidates)
    {
        for (String s : _candidates) {
            if (s != null) return s;
        }
        return "";
    }

    /** "" becomes null. */
    public static String nulled(String _s)
    {
        return isEmpty(_s) ? null : _s;
    }

    /** All parts in place, separator first; a null part counts as "". */
    public static String join(String _sep, String... _parts)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _parts.length; i++) {
            if (i > 0) sb.append(_sep);
            sb.append(unnulled(_parts[i]));
        }
        return sb.toString();
    }

    /** The non-empty parts, separator last. Null and "" parts are skipped. */
    public static String join(String[] _parts, String _sep)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : _parts) {
            if (isEmpty(part)) continue;
            if (sb.length() > 0) sb.append(_sep);
            sb.append(part);
        }
        return sb.toString();
    }

    public static String join(Collection<String> _parts, String _sep)
    {
        return join(_parts.toArray(new String[0]), _sep);
    }

    /** "text" gives "getText". */
    public static String makeGetter(String _property)
    {
        return "get" + capitalized(_property);
    }

    /** "selected" gives "isSelected". */
    public static String makeIsser(String _property)
    {
        return "is" + capitalized(_property);
    }

    /** "selected" gives "setSelected". */
    public static String makeSetter(String _property)
    {
        return "set" + capitalized(_property);
    }

    private static String capitalized(String _s)
    {
        return _s.substring(0, 1).toUpperCase() + _s.substring(1);
    }
}
