package com.syvito.helper;

import java.lang.reflect.Field;

public class FieldHelper
{
    /**
     * The value of the named field of _target, static or instance, of any access, declared in its
     * class or a superclass. _otherwise when there is no such field or it holds null.
     */
    public static String getString(Object _target, String _name, String _otherwise)
    {
        for (Class<?> c = _target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(_name);
                f.setAccessible(true);
                Object value = f.get(_target);
                return value != null ? value.toString() : _otherwise;
            } catch (NoSuchFieldException x) {
                // look in the superclass
            } catch (IllegalAccessException x) {
                return _otherwise;
            }
        }
        return _otherwise;
    }
}
