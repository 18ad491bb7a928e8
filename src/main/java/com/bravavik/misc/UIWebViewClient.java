/*
 * Forwards three WebView page events (page start, page finish and history update) to one activity
 * handler found by reflection. The handler is looked up once, when the client is built, and called
 * with the WebView that raised the event. Anything the handler throws is logged, not passed on to
 * the WebView.
 */
package com.bravavik.misc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvito.helper.LogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the activity's public "<name>_onChange(WebView)" whenever the page changes. An activity
 * without that method is left alone.
 */
public class UIWebViewClient extends WebViewClient {
  Activity activity;
  /**
   * Null when the activity has no such handler, which turns every event into a no-op.
   */
  Method onChange;

  public UIWebViewClient(Activity _activity, String _name) {
    this.activity = _activity;
    try {
      // getMethod finds only public methods, inherited ones included, that take exactly one
      // WebView.
      this.onChange = _activity.getClass().getMethod(_name + "_onChange", WebView.class);
    } catch (NoSuchMethodException x) {
      this.onChange = null;
    }
  }

  @Override
  public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
    super.onPageStarted(_view, _url, _favicon);
    // One page load can reach the handler several times, once for each of these events.
    _changed(_view);
  }

  @Override
  public void onPageFinished(WebView _view, String _url) {
    super.onPageFinished(_view, _url);
    _changed(_view);
  }

  @Override
  public void doUpdateVisitedHistory(WebView _view, String _url, boolean _isReload) {
    super.doUpdateVisitedHistory(_view, _url, _isReload);
    _changed(_view);
  }

  void _changed(WebView _view) {
    if (this.onChange == null)
      return;
    try {
      this.onChange.invoke(this.activity, _view);
    } catch (InvocationTargetException x) {
      // Logs the handler's own exception rather than the reflection wrapper around it.
      LogHelper.error(true, this.activity, this.onChange.getName(), x.getCause());
    } catch (IllegalAccessException x) {
      LogHelper.error(true, this.activity, this.onChange.getName(), x);
    }
  }
}
