/*
 * Saves and restores an Activity's UI state in an Android Bundle by reflecting over the fields its
 * class declares. Saving looks only at fields that are not final, private, static or protected.
 * WebView state and EditText text go into nested bundles under the field name, and plain view
 * properties go into flat entries keyed by field name, a dot and a name from sgetters. int and
 * String fields are stored directly under the field name. Restoring walks the same declared fields
 * by type and reads back only entries that are present, so both sides depend on field names
 * staying the same between calls.
 */
package com.bravavik.misc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class UIBundleHelper {
  /**
   * A null bundle means nothing is saved. Each field has its own try, so an exception on one field
   * is logged and the loop goes on to the next.
   */
  public static void saveActivityStateToBundle(Activity _activity,
      Bundle _bundle) {
    if (_bundle == null)
      return;
    // getDeclaredFields lists only the fields of the activity's concrete class, not those
    // inherited from superclasses.
    Field[] instance_fields = _activity.getClass().getDeclaredFields();

    for (Field instance_field : instance_fields) {
      // Get the field, look at its modifiers
      int modifiers = instance_field.getModifiers();
      if (Modifier.isFinal(modifiers) || Modifier.isPrivate(modifiers)
          || Modifier.isStatic(modifiers) || Modifier.isProtected(modifiers))
        continue; // Fields that are final, private, static or protected are
                  // uninteresting.

      // Ok, here is the real work done ..
      String field_name = instance_field.getName();
      LogHelper.debug(false, _activity, "saveActivityStateToBundle",
          "field=", field_name);
      try {
        if (WebView.class.isAssignableFrom(instance_field.getType()))
          _save(_activity, _bundle, field_name, (WebView) instance_field
              .get(_activity));
        else if (EditText.class.isAssignableFrom(instance_field.getType()))
          _save(_activity, _bundle, field_name, (EditText) instance_field
              .get(_activity));
        // Any View field, including the WebView and EditText ones handled above, is also stored
        // through the sgetters properties. Those entries use dotted keys, so they sit beside the
        // nested bundle under the bare field name.
        if (View.class.isAssignableFrom(instance_field.getType()))
          _save(_activity, _bundle, field_name, (View) instance_field
              .get(_activity));
        else if (int.class.isAssignableFrom(instance_field.getType()))
          _bundle.putInt(field_name, instance_field.getInt(_activity));
        else if (String.class.isAssignableFrom(instance_field.getType())) {
          LogHelper.debug(false, _activity, "saveActivityStateToBundle",
              "SAVED STRING", "field=", field_name, "value=",
              instance_field.get(_activity));
          _bundle.putString(field_name, (String) instance_field.get(_activity));
        }
      } catch (IllegalAccessException x) {
        LogHelper.debug(true, _activity, "saveActivityStateToBundle",
            "name=", field_name, x);
      } catch (Exception x) {
        LogHelper.debug(true, _activity, "saveActivityStateToBundle",
            "name=", field_name, x);
      }
    }
  }

  /**
   * No modifier filter is applied here. Any field whose get or set throws is logged, and the loop
   * continues.
   */
  public static void restoreActivityStateFromBundle(Activity _activity,
      Bundle _bundle) {
    if (_bundle == null)
      return;
    Field[] instance_fields = _activity.getClass().getDeclaredFields();

    for (Field instance_field : instance_fields) {
      // Ok, here is the real work done ..
      String field_name = instance_field.getName();
      LogHelper.debug(false, _activity, "restoreActivityStateFromBundle",
          "field=", field_name);

      try {
        // This chain is exclusive, so a WebView or EditText field is restored only from its nested
        // bundle, and its dotted sgetters entries are not read.
        if (WebView.class.isAssignableFrom(instance_field.getType()))
          _restore(_activity, _bundle, field_name, (WebView) instance_field
              .get(_activity));
        else if (EditText.class.isAssignableFrom(instance_field.getType()))
          _restore(_activity, _bundle, field_name, (EditText) instance_field
              .get(_activity));
        else if (View.class.isAssignableFrom(instance_field.getType()))
          _restore(_activity, _bundle, field_name, (View) instance_field
              .get(_activity));
        else if (int.class.isAssignableFrom(instance_field.getType())) {
          // The containsKey guards keep a field's current value when the bundle lacks the key;
          // Bundle.getInt would otherwise yield 0.
          if (_bundle.containsKey(field_name))
            instance_field.setInt(_activity, _bundle.getInt(field_name));
        } else if (String.class.isAssignableFrom(instance_field.getType())) {
          if (_bundle.containsKey(field_name)) {
            LogHelper.debug(false, _activity, "saveActivityStateToBundle",
                "RESTORED STRING", "field=", field_name, "value=",
                _bundle.getString(field_name));
            instance_field.set(_activity, _bundle.getString(field_name));
          }
        }
      } catch (IllegalAccessException x) {
        LogHelper.debug(true, _activity, "restoreActivityStateFromBundle",
            "name=", field_name, x);
      } catch (Exception x) {
        LogHelper.debug(true, _activity, "restoreActivityStateFromBundle",
            "name=", field_name, x);
      }
    }
  }

  /**
   * Each name becomes a getter or is-method on save and a setter on restore, and forms the key
   * suffix: field "title" with "text" gives the key "title.text".
   */
  private static String[] sgetters = { "text", // for TextView
      "selected"
  };

  /**
   * Mirrors _save: every name in sgetters is tried, and a name with no saved entry is skipped
   * inside _restoreUsingSetter.
   */
  static void _restore(Activity _activity, Bundle _bundle, String _key,
      View _value) {
    for (String sgetter : sgetters) {
      _restoreUsingSetter(_activity, _bundle, _key, _value, sgetter);
    }
  }

  static void _save(Activity _activity, Bundle _bundle, String _key,
      View _value) {
    for (String sgetter : sgetters) {
      _saveUsingGetter(_activity, _bundle, _key, _value, sgetter);
    }
  }

  /**
   * A missing key or a null nested bundle leaves the WebView as it is. A null _value with a saved
   * bundle throws, which the caller's catch logs.
   */
  static void _restore(Activity _activity, Bundle _bundle, String _key,
      WebView _value) {
    LogHelper.debug(false, null, "RESTORED WebView");
    if (_bundle.containsKey(_key)) {
      Bundle web_bundle = _bundle.getBundle(_key);
      if (web_bundle != null)
        _value.restoreState(web_bundle);
    }
  }

  /**
   * saveState fills a fresh bundle that is nested under the bare field name. A null _value throws
   * NullPointerException, which the caller logs.
   */
  static void _save(Activity _activity, Bundle _bundle, String _key,
      WebView _value) {
    LogHelper.debug(false, null, "SAVED WebView");
    Bundle web_bundle = new Bundle();
    _value.saveState(web_bundle);
    _bundle.putBundle(_key, web_bundle);
  }

  /**
   * Reads the nested bundle written by the EditText _save; a null field or a missing "text" entry
   * changes nothing.
   */
  static void _restore(Activity _activity, Bundle _bundle, String _key,
      EditText _value) {
    LogHelper.debug(true, null, "RESTORED EditText");
    if (_value == null)
      return;
    if (_bundle.containsKey(_key)) {
      Bundle et_bundle = _bundle.getBundle(_key);
      if (et_bundle != null)
        if (et_bundle.containsKey("text"))
          _value.setText(et_bundle.getString("text"));
    }
  }

  /**
   * The text is copied to a String, so the bundle holds no reference to the EditText's editable
   * buffer.
   */
  static void _save(Activity _activity, Bundle _bundle, String _key,
      EditText _value) {
    LogHelper.debug(true, null, "SAVED EditText");
    if (_value == null)
      return;
    Bundle b = new Bundle();
    b.putString("text", _value.getText().toString());
    _bundle.putBundle(_key, b);
  }

  /**
   * Setters are tried with boolean, then int, then CharSequence arguments (the last given the
   * bundle's String). The bundle value is read with the same type each time, and every setter found
   * is invoked in turn.
   */
  static void _restoreUsingSetter(Activity _activity, Bundle _bundle,
      String _key, View _value, String _setter) {
    // Built the same way as in _saveUsingGetter, so "title" and "selected" give "title.selected"
    // on both sides.
    String key = _key + "." + _setter;
    String setter = StringHelper.makeSetter(_setter);
    LogHelper.debug(false, null, "NOV11:X.1", "key=", key, "_bundle=", _bundle);
    if (_bundle.containsKey(key)) {
      try {
        // getMethod finds only public methods, inherited ones included, whose single parameter has
        // exactly this type.
        Method method = _value.getClass().getMethod(setter, boolean.class);
        // If the key holds another type, Bundle.getBoolean returns false, and that false is still
        // passed to the setter.
        boolean value = _bundle.getBoolean(key);
        method.invoke(_value, value);
        LogHelper.debug(true, null, "RESTORED boolean", "key=", key,
            "value=", value);
      } catch (NoSuchMethodException x) {
        // no boolean setter: the int and text setters are still tried
      } catch (IllegalAccessException x) {
        LogHelper.debug(true, _activity, "_restoreUsingSetter(boolean)",
            "key=", key,
            x);
      } catch (InvocationTargetException x) {
        LogHelper.debug(true, _activity, "_restoreUsingSetter(boolean)",
            "key=", key,
            x);
      }
      try {
        Method method = _value.getClass().getMethod(setter, int.class);
        int value = _bundle.getInt(key);
        method.invoke(_value, value);
        LogHelper.debug(true, null, "RESTORED int", "key=", key, "value=",
            value);
      } catch (NoSuchMethodException x) {
      } catch (IllegalAccessException x) {
        LogHelper.debug(true, _activity, "_restoreUsingSetter(int)", "key=",
            key, x);
      } catch (InvocationTargetException x) {
        LogHelper.debug(true, _activity, "_restoreUsingSetter(int)", "key=",
            key, x);
      }
      // For "text" on a TextView, the attempt that finds a method is the one for
      // setText(CharSequence), and it is given the stored String.
      try {
        Method method = _value.getClass().getMethod(setter, CharSequence.class);
        String value = _bundle.getString(key);
        method.invoke(_value, value);
        LogHelper.debug(true, null, "RESTORED String", "key=", key,
            "value=", value);
      } catch (NoSuchMethodException x) {
      } catch (IllegalAccessException x) {
        LogHelper.debug(true, _activity, "_restoreUsingSetter(int)", "key=",
            key, x);
      } catch (InvocationTargetException x) {
        LogHelper.debug(true, _activity, "_restoreUsingSetter(int)", "key=",
            key, x);
      }
    }
  }

  /**
   * The get-form method is preferred over the is-form. Only int, boolean and text (CharSequence,
   * stored as a String) return types are stored; any other type is skipped silently.
   */
  static void _saveUsingGetter(Activity _activity, Bundle _bundle,
      String _key, View _value, String _getter) {
    // A null _value is logged and nothing is stored for this property.
    LogHelper.debug(false, null, "NOV11:X.1", "_key=", _key, "_getter=",
        _getter);
    if (_value == null) {
      LogHelper.error(true, null, "UIBundleHelper._saveUsingGetter",
          "_key=", _key, "_value unexpectedly NULL -- ignoring");
      return;
    }

    Method method = null;
    // try to find it
    if (method == null) {
      try {
        String getter = StringHelper.makeGetter(_getter);
        method = _value.getClass().getMethod(getter);
      } catch (NoSuchMethodException x) {
      }
    }
    // The is-form is tried only when no get-form exists; if neither exists, method stays null and
    // nothing is stored.
    if (method == null) {
      try {
        String isser = StringHelper.makeIsser(_getter);
        method = _value.getClass().getMethod(isser);
      } catch (NoSuchMethodException x) {
      }
    }
    if (method != null)
      try {
        if (int.class.isAssignableFrom(method.getReturnType())) {
          // invoke boxes a primitive result, hence the cast to Integer before unboxing.
          Integer result = (Integer) method.invoke(_value);
          _bundle.putInt(_key + "." + _getter, result.intValue());
        } else if (boolean.class.isAssignableFrom(method.getReturnType())) {
          // Same boxing as the int case; "selected" on a View resolves to isSelected, which
          // returns boolean.
          Boolean result = (Boolean) method.invoke(_value);
          _bundle.putBoolean(_key + "." + _getter, result.booleanValue());
        } else if (CharSequence.class.isAssignableFrom(method.getReturnType())) {
          CharSequence result = (CharSequence) method.invoke(_value);
          // A null text is stored as a null String, which restore later passes to the CharSequence
          // setter.
          _bundle.putString(_key + "." + _getter, result == null ? null : result.toString());
        }
      } catch (IllegalAccessException x) {
        LogHelper.debug(true, _activity, "_saveUsingGetter", "method_name=",
            method.getName(), x);
      } catch (InvocationTargetException x) {
        LogHelper.debug(true, _activity, "_saveUsingGetter", "method_name=",
            method.getName(), x);
      }
  }
}
