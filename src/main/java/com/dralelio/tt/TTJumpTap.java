/*
 * Reports a one-time download conversion for this install over HTTP on a background thread, and
 * records success in private shared preferences so later launches skip it. runOnceAsynchronously
 * starts the thread. run checks the done flag, builds a query from the device's Android ID, a
 * fixed event name and the package name, and repeats the request with a 30-second pause until a
 * 200 response arrives.
 */
package com.dralelio.tt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings.Secure;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TTJumpTap extends Thread
{
	public static final String	DONE_KEY			= "jumpTapDone";
	public static final String	PREFERENCES			= "TTJumpTap";
	public static String		CONVERSION_URL		= "http://a.jumptap.com/a/conversion?";

	Context						context;

	private TTJumpTap( Context _context )
	{
		context = _context;
	}

	public static void runOnceAsynchronously( Context _context )
	{
		new TTJumpTap(_context).start();
	}

	@Override
	public void run()
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// The flag is written only after a 200 response, so a run that ends early, for example
		// when the process dies, repeats on the next start.
		if (!settings.getBoolean(DONE_KEY, false))
		{
			HashMap<String, String> pd = new HashMap<String, String>();
			pd.put("hid", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
			pd.put("event", "download");
			pd.put("app", context.getPackageName());

			String url = CONVERSION_URL;
			for (Map.Entry<String, String> entry : pd.entrySet())
			{
				// Every pair ends with an ampersand, so the URL keeps a trailing one; HashMap
				// iteration decides the parameter order.
				url += entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&";
			}
			// Retry until the conversion has been reported once
			for (;;)
			{
				try
				{
					System.err.println("TTJumpTap.run: contacting: " + url);
					HttpURLConnection uconnection = (HttpURLConnection) new URL(url).openConnection();
					uconnection.setRequestProperty("User-Agent", "TTJumpTap 1.0");
					uconnection.connect();
					int responseCode = uconnection.getResponseCode();
					uconnection.disconnect();
					if (responseCode == 200)
					{
						Editor editor = settings.edit();
						editor.putBoolean(DONE_KEY, true);
						editor.commit();
						System.err.println("TTJumpTap.run: finished forever");
						return;
					}
					else
					{
						System.err.println("TTJumpTap.run: unexpected status=" + responseCode + ": will retry shortly");
					}
				}
				catch (MalformedURLException x)
				{
					System.err.println("TTJumpTap.run: unexpected exception: " + x);
					x.printStackTrace();
				}
				catch (IOException x)
				{
					System.err.println("TTJumpTap.run: unexpected exception: " + x);
					x.printStackTrace();
				}
				try
				{
					// Reached after any non-200 status or I/O error; an interrupt only shortens
					// the wait and the loop goes on.
					Thread.sleep(30 * 1000);
				}
				catch (InterruptedException nothing)
				{
				}
			}
		}
		else
		{
			System.err.println("TTJumpTap.run: already done");
		}
	}
}
