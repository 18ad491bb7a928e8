package com.syvito.helper;

import android.util.Log;

/**
 * Logging through android.util.Log. The tag is the simple class name of the source (a Class or
 * any object; null gives "LogHelper"). The boolean-first forms print only when the flag is true.
 */
public class LogHelper
{
    /**
     * Prints label and values separated by spaces. The last Throwable among the values is also
     * passed on for its stack trace.
     */
    public static void debug(boolean _on, Object _src, String _label, Object... _values)
    {
        if (_on) Log.d(tag(_src), message(_label, _values), throwable(_values));
    }

    public static void error(boolean _on, Object _src, String _label, Object... _values)
    {
        if (_on) Log.e(tag(_src), message(_label, _values), throwable(_values));
    }

    public static void debug(Object _src, String _message)
    {
        Log.d(tag(_src), String.valueOf(_message));
    }

    public static void error(Object _src, String _message)
    {
        Log.e(tag(_src), String.valueOf(_message));
    }

    public static void error(Object _src, String _message, Throwable _x)
    {
        Log.e(tag(_src), String.valueOf(_message), _x);
    }

    /** A separator line before a burst of debug output. */
    public static void marker(boolean _on)
    {
        if (_on) Log.d("LogHelper", "----------------------------------------");
    }

    private static String tag(Object _src)
    {
        if (_src == null) return "LogHelper";
        String name = (_src instanceof Class ? (Class<?>) _src : _src.getClass()).getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String message(String _label, Object[] _values)
    {
        StringBuilder sb = new StringBuilder(String.valueOf(_label));
        for (Object v : _values) {
            sb.append(' ').append(v);
        }
        return sb.toString();
    }

    private static Throwable throwable(Object[] _values)
    {
        for (int i = _values.length - 1; i >= 0; i--) {
            if (_values[i] instanceof Throwable) return (Throwable) _values[i];
        }
        return null;
    }
}
