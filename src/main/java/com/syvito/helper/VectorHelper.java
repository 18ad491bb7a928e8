/*
 * Sorts a Vector in place with a Compare callback by wrapping it in a Comparator for
 * Collections.sort, which keeps equal elements in their order.
 */
package com.syvito.helper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class VectorHelper
{
    /** Order of two elements, negative/zero/positive like Comparator. */
    public interface Compare
    {
        int compare(Object _l, Object _r);
    }

    /** Sorts in place (stable). */
    public static void sort(Vector<?> _v, final Compare _compare)
    {
        Collections.sort(_v, new Comparator<Object>() {
            @Override
            public int compare(Object _l, Object _r)
            {
                // Any result of _compare passes through unchanged.
                return _compare.compare(_l, _r);
            }
        });
    }
}
