package com.bravavik.misc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.webkit.WebView;

import com.syvito.helper.LogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Static view helpers. The reflection part binds an activity's public "ui..." View fields to the
 * views of the same R.id name, and hooks the views to the activity's public handlers named
 * "<field>_onClick", "<field>_onItemClick" and "<field>_onCheckedChanged".
 */
public class UIHelper {

  /**
   * Must be called before setContentView.
   */
  public static void activityRequestFeatureNoWindow(Activity _activity) {
    _activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  /**
   * Sets every public, non-static View field named ui... to the view with the R.id of the same
   * name. A field with no such R.id is left as it is (null).
   */
  public static void bindViews(Activity _activity) {
    for (Field field : _activity.getClass().getFields()) {
      if (!field.getName().startsWith("ui")
          || Modifier.isStatic(field.getModifiers())
          || !View.class.isAssignableFrom(field.getType()))
        continue;
      int id = _id(_activity, field.getName());
      if (id == 0)
        continue;
      try {
        field.set(_activity, _activity.findViewById(id));
      } catch (Exception x) {
        LogHelper.error(true, _activity, "bindViews", "field=", field.getName(), x);
      }
    }
  }

  /**
   * Button views (ToggleButtons included) with a uiX_onClick(Button) handler.
   */
  public static void hookupButtons(final Activity _activity) {
    for (final Method method : _handlers(_activity, "_onClick", Button.class)) {
      View view = _view(_activity, method, "_onClick", false);
      if (view instanceof Button)
        view.setOnClickListener(new View.OnClickListener() {
          public void onClick(View _v) {
            _invoke(_activity, method, _v);
          }
        });
    }
  }

  /**
   * ImageButton views with a uiX_onClick(ImageButton) handler. A handler with no field (or a null
   * one) is hooked to the view found by the R.id of its name.
   */
  public static void hookupImageButtons(final Activity _activity) {
    for (final Method method : _handlers(_activity, "_onClick", ImageButton.class)) {
      View view = _view(_activity, method, "_onClick", true);
      if (view instanceof ImageButton)
        view.setOnClickListener(new View.OnClickListener() {
          public void onClick(View _v) {
            _invoke(_activity, method, _v);
          }
        });
    }
  }

  /**
   * The handler gets the item the list's current adapter holds at the tapped position, so
   * adapters set later are honoured.
   */
  public static void hookupListViews(final Activity _activity) {
    for (final Method method : _handlers(_activity, "_onItemClick", ListView.class, Object.class)) {
      final View view = _view(_activity, method, "_onItemClick", false);
      if (view instanceof ListView)
        ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
            _invoke(_activity, method, view, _parent.getItemAtPosition(_position));
          }
        });
    }
  }

  /**
   * Fires on every checked change, including setChecked calls made by the code.
   */
  public static void hookupToggleButtons(final Activity _activity) {
    for (final Method method : _handlers(_activity, "_onCheckedChanged", ToggleButton.class)) {
      View view = _view(_activity, method, "_onCheckedChanged", false);
      if (view instanceof ToggleButton)
        ((ToggleButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton _button, boolean _checked) {
            _invoke(_activity, method, _button);
          }
        });
    }
  }

  /**
   * Each bound WebView field gets a UIWebViewClient named after the field.
   */
  public static void hookupWebView(Activity _activity) {
    for (Field field : _activity.getClass().getFields()) {
      if (!field.getName().startsWith("ui") || !WebView.class.isAssignableFrom(field.getType()))
        continue;
      try {
        WebView webView = (WebView) field.get(_activity);
        if (webView != null)
          webView.setWebViewClient(new UIWebViewClient(_activity, field.getName()));
      } catch (IllegalAccessException x) {
        LogHelper.error(true, _activity, "hookupWebView", "field=", field.getName(), x);
      }
    }
  }

  public static void keyboardHide(Context _context, EditText _editText) {
    InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
  }

  public static void keyboardShow(Context _context, EditText _editText) {
    _editText.requestFocus();
    InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
  }

  public static void makeEnabled(View _view, boolean _enabled) {
    _view.setEnabled(_enabled);
  }

  /**
   * GONE when the text is empty, VISIBLE otherwise (rows are recycled).
   */
  public static void makeGoneIfEmpty(TextView _view) {
    makeVisible(_view, !TextUtils.isEmpty(_view.getText()));
  }

  /**
   * VISIBLE or GONE, so a hidden view leaves no gap. A null view is ignored.
   */
  public static void makeVisible(View _view, boolean _visible) {
    if (_view != null)
      _view.setVisibility(_visible ? View.VISIBLE : View.GONE);
  }

  /**
   * For things that should not happen; the message is also logged.
   */
  public static void showInternalIssueToast(Context _context, String _message) {
    LogHelper.error(true, _context, "showInternalIssueToast", "message=", _message);
    Toast.makeText(_context, _message, Toast.LENGTH_LONG).show();
  }

  public static void showMinorIssueToast(Context _context, String _message) {
    Toast.makeText(_context, _message, Toast.LENGTH_SHORT).show();
  }

  /**
   * The R.id value named _name, or 0 when there is none. R is the one of the activity's package.
   */
  static int _id(Activity _activity, String _name) {
    try {
      return Class.forName(_activity.getPackageName() + ".R$id").getField(_name).getInt(null);
    } catch (NoSuchFieldException x) {
      return 0;
    } catch (Exception x) {
      LogHelper.error(true, _activity, "_id", "name=", _name, x);
      return 0;
    }
  }

  /**
   * The activity's public methods named ui..._suffix taking exactly _params.
   */
  static Method[] _handlers(Activity _activity, String _suffix, Class<?>... _params) {
    Method[] methods = _activity.getClass().getMethods();
    int n = 0;
    for (Method method : methods)
      if (method.getName().startsWith("ui") && method.getName().endsWith(_suffix)
          && Arrays.equals(method.getParameterTypes(), _params))
        methods[n++] = method;
    return Arrays.copyOf(methods, n);
  }

  /**
   * The view a handler belongs to: the value of the field named like the handler, or, when
   * _byId and that is missing or null, the view with the R.id of that name.
   */
  static View _view(Activity _activity, Method _handler, String _suffix, boolean _byId) {
    String name = _handler.getName().substring(0, _handler.getName().length() - _suffix.length());
    View view = null;
    try {
      Field field = _activity.getClass().getField(name);
      if (View.class.isAssignableFrom(field.getType()))
        view = (View) field.get(_activity);
    } catch (NoSuchFieldException x) {
    } catch (IllegalAccessException x) {
      LogHelper.error(true, _activity, "_view", "name=", name, x);
    }
    if (view == null && _byId) {
      int id = _id(_activity, name);
      if (id != 0)
        view = _activity.findViewById(id);
    }
    return view;
  }

  /**
   * Exceptions thrown by the handler are logged.
   */
  static void _invoke(Activity _activity, Method _handler, Object... _args) {
    try {
      _handler.invoke(_activity, _args);
    } catch (InvocationTargetException x) {
      LogHelper.error(true, _activity, _handler.getName(), x.getCause());
    } catch (IllegalAccessException x) {
      LogHelper.error(true, _activity, _handler.getName(), x);
    }
  }
}
